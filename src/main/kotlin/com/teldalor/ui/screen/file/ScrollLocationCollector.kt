/*
 * Collects a stream of scrolling flags for the file grid. While scrolling, it closes any open item
 * menu. Once scrolling stops, it saves the first visible index and offset for this location.
 * Emissions of false that arrive before any true are ignored, and the shared flag is never reset
 * here.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.file.FileScrollLocation
import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ScrollLocationCollector(
    private val hasObservedScrolling: Ref.BooleanRef,
    private val fileState: FileState,
    private val scrollLocation: FileScrollLocation,
    private val lazyGridState: LazyGridState,
    private val menuTargetKeyDelegate: MutableState<String?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        when {
            value -> {
                hasObservedScrolling.element = true
                menuTargetKeyDelegate.value = null
            }

            // Example: the sequence false, true, false saves the position only on the second
            // false.
            hasObservedScrolling.element -> {
                fileState.updateScrollPosition(
                    location = scrollLocation,
                    index = lazyGridState.firstVisibleItemIndex,
                    offset = lazyGridState.firstVisibleItemScrollOffset,
                )
            }
        }
    }
}
