/*
 * Shows a sync run's per-item results in a dialog, fetching them in pages of 100 through the
 * caller's loadPage and appending each page to the list already shown. A request counter drives
 * loading: it starts at zero, so the first page loads at once, and each retry or load-more tap
 * bumps it to fetch the next page. The loading, error and more flags decide whether the whole body
 * shows a loading, error or empty state or the list, and what the list footer offers.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.pagestate.PageErrorState
import com.teldalor.ui.components.pagestate.PageErrorType
import com.teldalor.ui.components.pagestate.PageStateLayout
import com.teldalor.ui.components.pagestate.PageViewState
import com.teldalor.ui.state.main.SyncRunDetailRow
import com.teldalor.ui.state.main.SyncRunItem
import com.teldalor.ui.state.main.SyncRunItemKind
import java.util.concurrent.CancellationException
import strings.AppStrings

/**
 * Maps each result kind to its display label; Rename uses the conflict-copy label.
 */
fun syncResultLabel(kind: SyncRunItemKind): String = when (kind) {
    SyncRunItemKind.Other -> AppStrings.sync_result_other
    SyncRunItemKind.Copy -> AppStrings.sync_preview_copy
    SyncRunItemKind.Rename -> AppStrings.sync_preview_conflict_copy
    SyncRunItemKind.CreateDirectory -> AppStrings.sync_preview_create_directory
    SyncRunItemKind.Unchanged -> AppStrings.sync_preview_unchanged
    SyncRunItemKind.Skip -> AppStrings.sync_preview_skipped
    SyncRunItemKind.Delete -> AppStrings.sync_preview_delete
    SyncRunItemKind.Recycle -> AppStrings.sync_preview_recycle
    SyncRunItemKind.Overwrite -> AppStrings.sync_preview_overwrite
    SyncRunItemKind.Conflict -> AppStrings.sync_preview_conflicts
    SyncRunItemKind.CleanSource -> AppStrings.sync_preview_clean_source
    SyncRunItemKind.Recovery -> AppStrings.sync_result_recovery
}
/**
 * Callers supply loadPage taking an offset and a count, and onRetryItem, which stays null when
 * item rows offer no retry.
 */
@Composable
fun SyncRunDetailsDialog(title: String, participants: Map<String, String>, loadPage: suspend (Long, Int) -> List<SyncRunDetailRow>, onDismiss: () -> Unit, onRetryItem: ((SyncRunItem) -> Unit)? = null) {
    // All state is remembered, so it is kept across recompositions and reset only when the dialog
    // leaves composition.
    var rows by remember { mutableStateOf(listOf<SyncRunDetailRow>()) }
    var request by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var more by remember { mutableStateOf(true) }
    // Each bump of request appends the next page of 100 rows.
    LaunchedEffect(request) {
        loading = true
        error = null
        try {
            // The offset is the count already held, so after two full pages the call asks for
            // offset 200, count 100.
            val page = loadPage(rows.size.toLong(), 100)
            rows = rows + page
            // A short page ends paging; for example, 37 rows set more to false. If the final page
            // holds exactly 100 rows, one more tap fetches an empty page before the button hides.
            more = page.size == 100
        } catch (t: CancellationException) {
            // Rethrown so that cancelling the effect ends it quietly instead of being reported as
            // a load error.
            throw t
        } catch (t: Exception) {
            // The error is kept alongside any earlier rows, so a failed later page leaves those
            // rows visible.
            error = t.message ?: AppStrings.ui_operation_failed
        } finally {
            loading = false
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_got_it) } },
        title = { Text(title) },
        text = {
            val pageState = when {
                // Rows win over loading and error, so once anything has loaded, progress and
                // failures appear only in the footer. A first-page failure instead shows the error
                // state, whose retry bumps the request.
                rows.isNotEmpty() -> PageViewState.Content
                loading -> PageViewState.Loading
                error != null -> PageViewState.Error(PageErrorState(PageErrorType.General, error))
                else -> PageViewState.Empty(AppStrings.ui_no_running_records_yet)
            }
            PageStateLayout(
                viewState = pageState,
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 440.dp),
                onRetry = { request += 1 },
            ) {
                LazyColumn(
                    modifier = Modifier.testTag("sync-result-list"),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Ordinals serve as item keys and must be unique across all loaded pages.
                    items(rows, key = { it.ordinal }) { row ->
                        SyncRunDetailRowItem(row, participants, onRetryItem)
                    }
                    item("footer") {
                        if (loading) {
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                        error?.let { message ->
                            Text(
                                text = message,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // With loading done, the button shows while more pages may remain or after
                        // a failure, and retry re-requests the same offset.
                        if (!loading && (more || error != null)) {
                            TextButton(onClick = { request += 1 }, modifier = Modifier.testTag("sync-result-more")) {
                                Text(if (error != null) AppStrings.ui_notification_retry else AppStrings.ui_load_more)
                            }
                        }
                    }
                }
            }
        },
    )
}
