/*
 * Adapts a span function that needs the item itself to the scope-and-index form a lazy grid asks
 * for.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class IndexedItemSpan<T>(
    private val span: (LazyGridItemSpanScope, Int, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The item is looked up by position, so an index outside the list throws here.
        return span(scope, index, items[index])
    }
}
