/*
 * Supplies ready-made composable lambdas for previews, each drawing a page state layout, refresh
 * banner, append footer or grid list in one fixed state. Each page lambda pairs a PageViewState,
 * and sometimes a PageRefreshState, with its own items lambda that draws PageStatePreviewItems.
 * Each grid lambda passes pageStatePreviewGridItems to GridList along with the state arguments it
 * shows. Every callback given is an empty lambda, so nothing a user does can change the state
 * shown. The lazyItems and lazyGridItems lambdas turn a zero-based index into numbered rows or
 * cells.
 */
package com.teldalor.ui.components.pagestate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.teldalor.ui.components.grid.GridList
import strings.AppStrings

// Shared composable lambdas used by the page state previews.
internal object PageStatePreviewSingletons {
    /**
     * Each page gets its own items lambda with the same body, so no two pages share an instance;
     * because they are object properties, each page receives the same instance every time it is
     * read.
     */
    val itemsPreview1: @Composable () -> Unit = { PageStatePreviewItems() }
    val loadingPage: @Composable () -> Unit =
        { PageStateLayout(viewState = PageViewState.Loading, items = itemsPreview1) }
    val itemsPreview2: @Composable () -> Unit = { PageStatePreviewItems() }
    /**
     * The error pages pass onOpenSettings alongside the error state, while the loading page passes
     * none.
     */
    val authorityErrorPage: @Composable () -> Unit =
        { PageStateLayout(viewState = PageViewState.Error(PageErrorState(PageErrorType.Authority)), onOpenSettings = {}, items = itemsPreview2) }
    val itemsPreview3: @Composable () -> Unit = { PageStatePreviewItems() }
    val cancellationErrorPage: @Composable () -> Unit =
        { PageStateLayout(viewState = PageViewState.Error(PageErrorState(PageErrorType.Cancellation)), onOpenSettings = {}, items = itemsPreview3) }
    val itemsPreview4: @Composable () -> Unit = { PageStatePreviewItems() }
    val connectionErrorPage: @Composable () -> Unit =
        { PageStateLayout(viewState = PageViewState.Error(PageErrorState(PageErrorType.Connection)), onOpenSettings = {}, items = itemsPreview4) }
    val itemsPreview5: @Composable () -> Unit = { PageStatePreviewItems() }
    /**
     * Only the General error carries an explicit errorMessage; the other error types pass just the
     * type.
     */
    val generalErrorPage: @Composable () -> Unit =
        { PageStateLayout(viewState = PageViewState.Error(PageErrorState(PageErrorType.General, errorMessage = "disk not ready")), onOpenSettings = {}, items = itemsPreview5) }
    val itemsPreview6: @Composable () -> Unit = { PageStatePreviewItems() }
    /**
     * Uses the Empty defaults with no settings callback, unlike emptyMessagePage, which sets both
     * a message and onOpenSettings.
     */
    val emptyPage: @Composable () -> Unit =
        { PageStateLayout(viewState = PageViewState.Empty(), items = itemsPreview6) }
    val itemsPreview7: @Composable () -> Unit = { PageStatePreviewItems() }
    val emptyMessagePage: @Composable () -> Unit =
        { PageStateLayout(viewState = PageViewState.Empty(message = AppStrings.ui_no_sync_tasks_yet), onOpenSettings = {}, items = itemsPreview7) }
    val itemsPreview8: @Composable () -> Unit = { PageStatePreviewItems() }
    val contentPage: @Composable () -> Unit =
        { PageStateLayout(viewState = PageViewState.Content, items = itemsPreview8) }
    val itemsPreview9: @Composable () -> Unit = { PageStatePreviewItems() }
    /**
     * The view state stays Content while refreshState is set, so refreshing is shown alongside
     * content rather than in place of it.
     */
    val refreshingPage: @Composable () -> Unit =
        { PageStateLayout(viewState = PageViewState.Content, refreshState = PageRefreshState.Refreshing, onRetry = {}, items = itemsPreview9) }
    val itemsPreview10: @Composable () -> Unit = { PageStatePreviewItems() }
    /**
     * Pairs the refresh error message with both a retry and a dismiss callback.
     */
    val refreshErrorPage: @Composable () -> Unit =
        { PageStateLayout(viewState = PageViewState.Content, refreshState = PageRefreshState.Error(AppStrings.ui_loading_failed), onRetry = {}, onDismissRefreshError = {}, items = itemsPreview10) }
    /**
     * Draws the banner on its own, outside any PageStateLayout.
     */
    val refreshErrorBanner: @Composable () -> Unit =
        { PageRefreshErrorBanner(message = AppStrings.ui_loading_failed, onDismiss = {}) }
    /**
     * The three footers each show one PageAppendState: Loading, Error with a message, and End.
     */
    val appendLoadingFooter: @Composable () -> Unit =
        { PageAppendFooter(appendState = PageAppendState.Loading) }
    val appendErrorFooter: @Composable () -> Unit =
        { PageAppendFooter(appendState = PageAppendState.Error(AppStrings.ui_failed_load_more), onRetryAppend = {}) }
    val appendEndFooter: @Composable () -> Unit =
        { PageAppendFooter(appendState = PageAppendState.End) }
    // ── Grid previews ───────────────────────────────────────────────────────────
    val gridDefault: @Composable () -> Unit =
        { GridList(isLoading = true, content = { pageStatePreviewGridItems() }) }
    /**
     * Marks the grid empty and gives it a custom empty message.
     */
    val gridWithMessage: @Composable () -> Unit =
        { GridList(isEmpty = true, emptyMessage = AppStrings.ui_data_not_found, content = { pageStatePreviewGridItems() }) }
    val gridConnectionError: @Composable () -> Unit =
        { GridList(errorState = PageErrorState(PageErrorType.Connection), content = { pageStatePreviewGridItems() }, onOpenSettings = {}) }
    val gridRefreshing: @Composable () -> Unit =
        { GridList(refreshState = PageRefreshState.Refreshing, content = { pageStatePreviewGridItems() }, onRetry = {}) }
    /**
     * onLoadMore is supplied together with the Loading append state.
     */
    val gridLoadingMore: @Composable () -> Unit =
        { GridList(appendState = PageAppendState.Loading, content = { pageStatePreviewGridItems() }, onLoadMore = {}) }
    /**
     * Error() is built with no message argument, so it relies on that type's defaults, unlike the
     * list footer that passes one.
     */
    val gridAppendError: @Composable () -> Unit =
        { GridList(appendState = PageAppendState.Error(), content = { pageStatePreviewGridItems() }, onLoadMore = {}, onRetryAppend = {}) }
    val gridAppendEnd: @Composable () -> Unit =
        { GridList(appendState = PageAppendState.End, content = { pageStatePreviewGridItems() }) }
    val gridRefreshError: @Composable () -> Unit =
        { GridList(
            refreshState = PageRefreshState.Error(AppStrings.ui_loading_failed),
            content = { pageStatePreviewGridItems() },
            onRetry = {},
            onDismissRefreshError = {},
        ) }
    /**
     * Kept as a shared property so every row reuses one supporting-text lambda.
     */
    val previewRowText: @Composable () -> Unit = { Text("Preview row") }
    /**
     * Converts the zero-based index to a one-based label, so index 0 shows "Item 1" and index 4
     * shows "Item 5".
     */
    val lazyItems: @Composable LazyItemScope.(Int) -> Unit =
        { index -> ListItem(headlineContent = { Text("Item ${index + 1}") }, supportingContent = previewRowText) }
    val previewCellText: @Composable () -> Unit = { Text("Preview cell") }
    /**
     * Same numbering as lazyItems, but declared for LazyGridItemScope so it can fill grid cells.
     */
    val lazyGridItems: @Composable LazyGridItemScope.(Int) -> Unit =
        { index -> ListItem(headlineContent = { Text("Item ${index + 1}") }, supportingContent = previewCellText) }
}
