package com.teldalor.ui.components.pagestate

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/** The page error for this failure: a connection error for I/O, a general one otherwise. */
fun Throwable.toPageErrorState(): PageErrorState = PageErrorState(
    when (this) {
        is IOException -> PageErrorType.Connection
        is CancellationException -> PageErrorType.Cancellation
        is SecurityException -> PageErrorType.Authority
        else -> PageErrorType.General
    },
    message,
)

/** Loading wins over an error, an error over empty; otherwise the content. */
fun resolvePageViewState(
    isLoading: Boolean,
    error: PageErrorState?,
    isEmpty: Boolean = false,
    emptyMessage: String? = null,
): PageViewState = when {
    isLoading -> PageViewState.Loading
    error != null -> PageViewState.Error(error)
    isEmpty -> PageViewState.Empty(emptyMessage)
    else -> PageViewState.Content
}

/** Calls [onLoadMore] when the list shows one of its last three items while [enabled]. */
@Composable
fun LoadMoreOnNearEnd(listState: LazyListState, enabled: Boolean, onLoadMore: () -> Unit) {
    val currentOnLoadMore by rememberUpdatedState(onLoadMore)
    val nearEnd by remember(listState) {
        derivedStateOf {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 3
        }
    }
    LaunchedEffect(nearEnd, enabled) { if (nearEnd && enabled) currentOnLoadMore() }
}

/** The footer of a list that loads more: progress, the end, or the error with a retry. */
fun LazyListScope.pageAppendFooter(appendState: PageAppendState, onRetryAppend: (() -> Unit)? = null) {
    if (appendState != PageAppendState.Idle) {
        item(key = "page-append-footer") { PageAppendFooter(appendState, onRetryAppend) }
    }
}
