/*
 * Turns a per-item grid span function into one that takes a span scope and an index, as lazy grid
 * span lookups do. It does this by fetching the item at that index.
 */
package com.teldalor.ui.screen.file

private class ItemSpanAt(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Any?>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int,
    ): androidx.compose.foundation.lazy.grid.GridItemSpan {
        // An index outside items throws IndexOutOfBoundsException.
        return span(scope, items[index])
    }
}
