/*
 * Turns a per-entry span function into the index-based span callback that a lazy grid takes,
 * passing the grid's span scope through unchanged.
 */
package com.teldalor.ui.components.file

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class FileSelectorGridItemSpan(
    private val span: (LazyGridItemSpanScope, FileSelectorEntryUiModel) -> GridItemSpan,
    private val items: List<FileSelectorEntryUiModel>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
