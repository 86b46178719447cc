/*
 * Serves as the cleanup of a DisposableEffect. On disposal it stores the grid's first visible item
 * index and scroll offset in fileState under scrollLocation.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.file.FileScrollLocation
import com.teldalor.ui.state.file.FileState

private class ScrollPositionSaver(
    private val fileState: FileState,
    private val scrollLocation: FileScrollLocation,
    private val lazyGridState: LazyGridState,
    private val isScrollRestored: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Saving waits until restoration is flagged done. Otherwise a grid disposed before
        // restoring would overwrite the stored position with its unrestored one.
        if (isScrollRestored.readScrollRestored()) {
            fileState.updateScrollPosition(
                location = scrollLocation,
                index = lazyGridState.firstVisibleItemIndex,
                offset = lazyGridState.firstVisibleItemScrollOffset
            )
        }
    }
}
