/*
 * Builds a handler that asks the sync state to retry a run's failed items, then shows a
 * confirmation snackbar.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

fun retryFailedItemsAction(
    syncState: SyncState,
    task: SyncTask,
    record: SyncRunRecord,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
): () -> Unit {
    // Each call retries at once, then launches the snackbar in the given scope so the handler does
    // not wait for it.
    return {
        syncState.retryFailedItems(task.id, record.runId)
        scope.launch {
            showLatestSnackbar(snackbarHostState, AppStrings.ui_retry_failed_item_triggered)
        }
    }
}
