/*
 * Adapts a span lambda that also needs the entry to the grid's two-argument span callback, looking
 * the entry up by index on each call.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemsIndexedSpanFunction(
    private val span: LazyGridItemSpanScope.(Int, FileListEntry) -> GridItemSpan,
    private val items: List<FileListEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, index, items[index])
}
