/*
 * When the effect is disposed, saves the grid's first visible index and offset for this location,
 * but only after the stored position has been restored.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.file.FileScrollLocation
import com.teldalor.ui.state.file.FileState

class ScrollRestoreDisposable(
    private val fileState: FileState,
    private val scrollLocation: FileScrollLocation,
    private val lazyGridState: LazyGridState,
    private val isScrollRestoredDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Skipping the save before restoration keeps the grid's starting position from overwriting
        // the stored one.
        if (isScrollRestoredDelegate.value) {
            fileState.updateScrollPosition(
                location = scrollLocation,
                index = lazyGridState.firstVisibleItemIndex,
                offset = lazyGridState.firstVisibleItemScrollOffset,
            )
        }
    }
}
