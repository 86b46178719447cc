package com.teldalor.ui.screen.file.filter

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Provides the span for each extension item in the grid.
 *
 * @property span A function to calculate the span of an item.
 * @property items The list of extensions to which the span function applies.
 */
class FileFilterItemSpan(
    private val span: (LazyGridItemSpanScope, Int, String) -> GridItemSpan,
    private val items: List<String>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid passes only an index, so the extension at that index is looked up and handed to the
     * span function; an index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        span(scope, index, items[index])
}
