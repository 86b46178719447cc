/*
 * Converts a per-item span function into the (scope, index) form that lazy grid span lookups take.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SpanAtIndex(private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The grid scope becomes the span lambda's receiver.
        return span(scope, items[index])
    }
}
