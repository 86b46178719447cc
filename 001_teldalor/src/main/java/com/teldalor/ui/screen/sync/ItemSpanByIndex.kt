/*
 * Turns a per-item grid span function into an index lookup, passing the span scope through
 * unchanged.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal inline fun <T> itemSpanByIndex(
    items: List<T>,
    crossinline span: (LazyGridItemSpanScope, T) -> GridItemSpan,
): (LazyGridItemSpanScope, Int) -> GridItemSpan = { scope, index -> span(scope, items[index]) }
