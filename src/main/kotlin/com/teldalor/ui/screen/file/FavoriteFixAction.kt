/*
 * Turns a favorite into a click callback that calls updateFixed for it on the favorite state.
 */
package com.teldalor.ui.screen.file

import com.teldalor.db.FileFavorite
import com.teldalor.ui.state.file.FileFavoriteState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FavoriteFixAction(
    private val scope: CoroutineScope,
    private val fileFavoriteState: FileFavoriteState,
    private val favorite: FileFavorite,
): () -> Unit {
    override fun invoke() {
        // updateFixed runs in a coroutine launched in scope, so invoke returns without waiting for
        // it.
        scope.launch {
            fileFavoriteState.updateFixed(favorite)
        }
    }
}
