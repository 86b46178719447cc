/*
 * Adapts a span function that also takes the entry into the index-based span lambda. It fetches
 * the entry from items.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanProvider(
    private val span: (LazyGridItemSpanScope, Int, FileListEntry) -> GridItemSpan,
    private val items: List<FileListEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, index, items[index])
}
