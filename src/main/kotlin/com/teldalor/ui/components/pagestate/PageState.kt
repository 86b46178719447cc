/*
 * Holds the page-state model and the composables that draw it. PageViewState chooses among the
 * loader, the empty status, the error status and the content. Content also carries a
 * PageRefreshState, which shows a progress bar or a dismissible error banner above the items.
 * PageAppendState drives a footer for loading the next page. The error status picks its title,
 * icon and action from PageErrorType.
 */
package com.teldalor.ui.components.pagestate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.loading.LoadingBase
import com.teldalor.ui.components.status.StatusWidget
import com.teldalor.ui.components.status.StatusWidgetDefaults
import androidx.compose.foundation.layout.size
import strings.AppStrings

/**
 * Each type chooses its own title and icon below; only Authority swaps retry for opening settings.
 */
enum class PageErrorType { General, Connection, Cancellation, Authority }

/**
 * errorMessage, when present, is shown as detail under the type's fixed title.
 */
data class PageErrorState(val type: PageErrorType, val errorMessage: String? = null)

/**
 * One of these is shown at a time, and only Content shows the caller's items.
 */
sealed interface PageViewState {
    data object Loading : PageViewState
    data object Content : PageViewState
    data class Empty(val message: String? = null) : PageViewState
    data class Error(val error: PageErrorState) : PageViewState
}

/**
 * Applies only while the view state is Content, on top of items that are already shown.
 */
sealed interface PageRefreshState {
    data object Idle : PageRefreshState
    data object Refreshing : PageRefreshState
    data class Error(val message: String) : PageRefreshState
}

/**
 * Idle means no footer is wanted; GridList adds the footer only for the other states.
 */
sealed interface PageAppendState {
    data object Idle : PageAppendState
    data object Loading : PageAppendState
    data object End : PageAppendState
    data class Error(val message: String? = null) : PageAppendState
}

/**
 * Shows the page for [viewState]: a loader, the empty or error status, or [items] with the refresh
 * progress or refresh error above them.
 */
@Composable
fun PageStateLayout(
    viewState: PageViewState,
    modifier: Modifier = Modifier,
    refreshState: PageRefreshState = PageRefreshState.Idle,
    onRetry: (() -> Unit)? = null,
    onDismissRefreshError: (() -> Unit)? = null,
    onOpenSettings: (() -> Unit)? = null,
    items: @Composable () -> Unit,
) {
    // fillMaxSize lets each state take the whole page area.
    Box(modifier = modifier.fillMaxSize()) {
        when (viewState) {
            // An Empty state with a null message falls back to the generic not-found text.
            PageViewState.Loading -> LoadingBase()
            is PageViewState.Empty -> StatusWidget(
                title = viewState.message ?: AppStrings.ui_data_not_found,
                modifier = Modifier.fillMaxSize(),
                visual = { Icon(Icons.Outlined.Inbox, null, Modifier.size(StatusWidgetDefaults.visualSize)) },
            )
            is PageViewState.Error -> PageErrorStatus(viewState.error, onRetry, onOpenSettings)
            // Refresh feedback sits above the items instead of replacing them, so existing content
            // stays visible during a refresh.
            PageViewState.Content -> Column(Modifier.fillMaxSize()) {
                when (refreshState) {
                    PageRefreshState.Refreshing -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    is PageRefreshState.Error -> PageRefreshErrorBanner(refreshState.message, onDismissRefreshError ?: {})
                    PageRefreshState.Idle -> Unit
                }
                // weight(1f) gives the items all the height left below the refresh bar or banner.
                Box(Modifier.weight(1f)) { items() }
            }
        }
    }
}

/**
 * Builds the error status from the error type, with the action chosen for that type.
 */
@Composable
private fun PageErrorStatus(error: PageErrorState, onRetry: (() -> Unit)?, onOpenSettings: (() -> Unit)?) {
    // Example: Connection gives the check-network title with the cloud-off icon.
    val (title, icon) = when (error.type) {
        PageErrorType.General -> AppStrings.ui_loading_failed to Icons.Outlined.ErrorOutline
        PageErrorType.Connection -> AppStrings.ui_check_network_connection_and_retry to Icons.Outlined.CloudOff
        PageErrorType.Cancellation -> AppStrings.ui_operation_cancelled to Icons.Outlined.ErrorOutline
        PageErrorType.Authority -> AppStrings.ui_permission_denied to Icons.Outlined.Lock
    }
    // Authority errors offer a settings button using onOpenSettings; every other type offers retry
    // using onRetry.
    val authority = error.type == PageErrorType.Authority
    StatusWidget(
        title = title,
        modifier = Modifier.fillMaxSize(),
        message = error.errorMessage,
        actionLabel = if (authority) AppStrings.ui_open_settings else AppStrings.ui_try_again,
        onAction = if (authority) onOpenSettings else onRetry,
        contentColor = MaterialTheme.colorScheme.error,
        visual = { Icon(icon, null, Modifier.size(StatusWidgetDefaults.visualSize)) },
    )
}

/**
 * A full-width strip in error colours whose close button calls onDismiss.
 */
@Composable
fun PageRefreshErrorBanner(message: String, onDismiss: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
            TextButton(onClick = onDismiss) { Text(AppStrings.ui_close) }
        }
    }
}

/**
 * Idle draws an empty padded box, so callers that want no footer must leave it out.
 */
@Composable
fun PageAppendFooter(appendState: PageAppendState, onRetryAppend: (() -> Unit)? = null) {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        when (appendState) {
            // The progress bar takes half the footer width and is centred by the box.
            PageAppendState.Loading -> LinearProgressIndicator(Modifier.fillMaxWidth(0.5f))
            PageAppendState.End -> Text(AppStrings.ui_no_more_data, style = MaterialTheme.typography.bodySmall)
            is PageAppendState.Error -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null message falls back to the generic load-more failure text.
                Text(appendState.message ?: AppStrings.ui_failed_load_more, color = MaterialTheme.colorScheme.error)
                // The retry button appears only when a retry callback is given.
                onRetryAppend?.let { TextButton(onClick = it) { Text(AppStrings.ui_retry) } }
            }
            PageAppendState.Idle -> Unit
        }
    }
}
