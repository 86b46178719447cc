/*
 * Turns a per-item grid span function into one that takes a position. It reads the item at that
 * index from the list and passes the scope through unchanged.
 */
package com.teldalor.ui.screen.file.share

private class LazyItemSpans(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Any?>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int
    ): androidx.compose.foundation.lazy.grid.GridItemSpan {
        // An index outside the list makes the list access throw before span runs.
        return span(scope, items[index])
    }
}
