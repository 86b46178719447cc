/*
 * Turns a per-item span function into a lazy grid's index-based span callback.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLookup(
    private val span: LazyGridItemSpanScope.(
        Any?,
    ) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Calls span with the given scope as receiver, so it can use that scope's line-span
        // values.
        return scope.span(items[index])
    }
}
