/*
 * Suspending block that toggles the item's favorite status; it fits the block type of
 * CoroutineScope.launch and ignores the scope it is handed.
 */
package com.teldalor.ui.screen.file

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileFavoriteState

import kotlinx.coroutines.CoroutineScope

internal class ToggleFavoriteAction(
    private val fileFavoriteState: FileFavoriteState,
    private val item: FileSimpleInfo,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fileFavoriteState.toggleFavorite(item)
    }
}
