/*
 * Turns a per-item grid span function into one that takes a list index, passing the scope through
 * unchanged.
 */
package com.teldalor.ui.screen.device

class SpanAt(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Any?>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * The index must lie within items; an out-of-range index throws before span runs.
     */
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[index])
}
