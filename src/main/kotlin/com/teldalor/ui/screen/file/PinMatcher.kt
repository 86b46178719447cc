/*
 * Wraps the favorite pin filter, held in Compose state, as a predicate over favorites that hands
 * each check to matchesPin.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import com.teldalor.db.FileFavorite

internal class PinMatcher(
    private val pinFilter: MutableState<FavoritePinFilter>,
) : (FileFavorite) -> Boolean {
    override fun invoke(favorite: FileFavorite): Boolean {
        return matchesPin(pinFilter, favorite)
    }
}
