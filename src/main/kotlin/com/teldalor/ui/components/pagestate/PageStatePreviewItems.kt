/*
 * Fills page-state previews with ten sample rows, in a LazyColumn or a lazy grid, drawing each
 * row's content from PageStatePreviewSingletons.
 */
package com.teldalor.ui.components.pagestate

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable

/**
 * Sample rows for the page-state previews.
 */
@Composable
internal fun PageStatePreviewItems() {
    LazyColumn { items(10, itemContent = PageStatePreviewSingletons.lazyItems) }
}

/**
 * Adds the same ten rows to the caller's own grid.
 */
internal fun LazyGridScope.pageStatePreviewGridItems() {
    items(10, itemContent = PageStatePreviewSingletons.lazyGridItems)
}
