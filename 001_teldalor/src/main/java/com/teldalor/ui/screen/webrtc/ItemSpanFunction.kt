/*
 * Adapts a per-item span function into the scope-and-index form that a lazy grid asks for, reading
 * the item from items by index.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanFunction(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>
) : ((LazyGridItemSpanScope, Int) -> GridItemSpan) {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items[index])
    }
}
