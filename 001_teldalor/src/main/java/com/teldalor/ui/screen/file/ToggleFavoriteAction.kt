/*
 * Toggles the item's favorite status in a coroutine launched on the given scope, so invoke returns
 * without waiting.
 */
package com.teldalor.ui.screen.file

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileFavoriteState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ToggleFavoriteAction(
    private val scope: CoroutineScope,
    private val fileFavoriteState: FileFavoriteState,
    private val item: FileSimpleInfo
) : () -> Unit {
    override fun invoke() {
        // The toggle's outcome is not reported back to the caller.
        scope.launch {
            fileFavoriteState.toggleFavorite(item)
        }
    }
}
