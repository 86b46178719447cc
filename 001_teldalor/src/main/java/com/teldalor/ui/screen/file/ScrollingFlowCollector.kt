/*
 * Collects a flow of whether the grid is scrolling. It shares hasObservedScrolling with its
 * creator through a mutable ref.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.file.FileScrollLocation
import com.teldalor.ui.state.file.FileState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class ScrollingFlowCollector(
    private val hasObservedScrolling: Ref.BooleanRef,
    private val fileState: FileState,
    private val scrollLocation: FileScrollLocation,
    private val lazyGridState: LazyGridState,
    private val menuTargetKey: MutableState<String?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A true value records that scrolling has happened. It also clears the menu target, so any
        // open item menu closes.
        if (value) {
            hasObservedScrolling.element = true
            menuTargetKey.setMenuTargetKey(key = null)
        } else if (hasObservedScrolling.element) {
            fileState.updateScrollPosition(
                location = scrollLocation,
                index = lazyGridState.firstVisibleItemIndex,
                offset = lazyGridState.firstVisibleItemScrollOffset
            )
        }
    }
}
