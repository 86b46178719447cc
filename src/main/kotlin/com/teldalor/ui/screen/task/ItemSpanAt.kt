/*
 * Resolves grid item spans by index, fetching the task from the stored list.
 */
package com.teldalor.ui.screen.task

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.teldalor.ui.state.main.Task

class ItemSpanAt(
        private val span: (LazyGridItemSpanScope, Task) -> GridItemSpan,
        private val items: List<Task>,
) {
        /**
         * The span scope is passed through unchanged, and an index outside the list throws from
         * the list access.
         */
        operator fun invoke(
                scope: LazyGridItemSpanScope,
                index: Int,
        ): GridItemSpan = span(scope, items[index])
}
