/*
 * Turns an item-based grid span lambda into an index-based one. It reads items[index] and calls
 * the lambda with the given LazyGridItemSpanScope as its receiver, so callers that only know a
 * position still get a per-item span.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class OtherDeviceItemSpan(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(
        scope,
        items[index]
    )
}
