package com.teldalor.ui.screen.sync

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps an item index to the grid span of the item at that index.
class LazyItemsSpanLookup(
    private val span: (LazyGridItemSpanScope.(item: Any?) -> GridItemSpan),
    private val items: List<Any?>,
) : LazyGridItemSpanScope.(index: Int) -> GridItemSpan {
    /**
     * Forwards the grid's scope so span can read maxLineSpan for the item at p2.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int) =
        span.invoke(p1, items[p2])
}
