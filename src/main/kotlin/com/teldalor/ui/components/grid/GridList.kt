/*
 * Builds a vertical grid inside PageStateLayout. The loading, error and empty flags are turned
 * into one view state, and the grid is shown only for content. The number of columns comes from
 * the width and height the grid is given. As the last visible item nears the end, the grid asks
 * for more, and a full-width footer shows the append state.
 */
package com.teldalor.ui.components.grid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.pagestate.PageAppendFooter
import com.teldalor.ui.components.pagestate.PageAppendState
import com.teldalor.ui.components.pagestate.PageErrorState
import com.teldalor.ui.components.pagestate.PageRefreshState
import com.teldalor.ui.components.pagestate.PageStateLayout
import com.teldalor.ui.components.pagestate.PageViewState
import com.teldalor.utils.calculateGridColumnCount

/**
 * Bottom room left under a grid so its last row is not hidden behind a floating action button.
 */
val gridListFabPadding: Dp = 88.dp

/**
 * A vertical grid whose column count follows its width, inside the page states: loading, empty,
 * error, refreshing, and the footer of a list that loads more as it nears its end.
 */
@Composable
fun GridList(
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    isEmpty: Boolean = false,
    emptyMessage: String? = null,
    errorState: PageErrorState? = null,
    refreshState: PageRefreshState = PageRefreshState.Idle,
    appendState: PageAppendState = PageAppendState.Idle,
    onRetry: (() -> Unit)? = null,
    onLoadMore: (() -> Unit)? = null,
    onRetryAppend: (() -> Unit)? = null,
    onDismissRefreshError: (() -> Unit)? = null,
    onOpenSettings: (() -> Unit)? = null,
    fabPadding: Dp = 0.dp,
    topPadding: Dp = 8.dp,
    bottomPadding: Dp = 8.dp,
    horizontalSpacing: Dp = 8.dp,
    verticalSpacing: Dp = 8.dp,
    content: LazyGridScope.() -> Unit,
) {
    // Order gives priority. Example: isLoading true with a non-null errorState gives Loading, and
    // an error wins over isEmpty.
    val viewState = when {
        isLoading -> PageViewState.Loading
        errorState != null -> PageViewState.Error(errorState)
        isEmpty -> PageViewState.Empty(emptyMessage)
        else -> PageViewState.Content
    }
    PageStateLayout(
        viewState = viewState,
        modifier = modifier,
        refreshState = refreshState,
        onRetry = onRetry,
        onDismissRefreshError = onDismissRefreshError,
        onOpenSettings = onOpenSettings,
    ) {
        // Supplies maxWidth and maxHeight, which the column count below is computed from.
        BoxWithConstraints {
            // Remembered here so the scroll position survives recompositions of this block.
            val gridState = rememberLazyGridState()
            val nearEnd by remember {
                // Derived state recomputes from layoutInfo but notifies readers only when the
                // Boolean flips, not on every scroll frame.
                derivedStateOf {
                    val info = gridState.layoutInfo
                    // -1 when nothing is visible, which keeps the comparison false.
                    val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
                    // True once one of the last three items is visible. Example: with 20 items,
                    // last index 17 gives true and 16 gives false. An empty grid is never near its
                    // end.
                    info.totalItemsCount > 0 && last >= info.totalItemsCount - 3
                }
            }
            // While an append is running the effect leaves composition. When the state returns to
            // Idle with nearEnd still true, the effect starts again and asks for the next page
            // right away.
            if (onLoadMore != null && appendState == PageAppendState.Idle) {
                // Keyed on nearEnd, so each flip starts a new run and only the flip to true calls
                // onLoadMore.
                LaunchedEffect(nearEnd) { if (nearEnd) onLoadMore() }
            }
            // Extra bottom padding keeps the last row above a floating button when fabPadding is
            // set, for example to gridListFabPadding.
            LazyVerticalGrid(
                columns = GridCells.Fixed(calculateGridColumnCount(maxWidth, maxHeight)),
                state = gridState,
                contentPadding = PaddingValues(
                    start = horizontalSpacing,
                    end = horizontalSpacing,
                    top = topPadding,
                    bottom = bottomPadding + fabPadding,
                ),
                horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
                verticalArrangement = Arrangement.spacedBy(verticalSpacing),
            ) {
                // Caller items come first, so the footer is always the last grid item.
                content()
                if (appendState != PageAppendState.Idle) {
                    // maxLineSpan makes the footer take a whole row whatever the column count.
                    item(span = { GridItemSpan(maxLineSpan) }) { PageAppendFooter(appendState, onRetryAppend) }
                }
            }
        }
    }
}
