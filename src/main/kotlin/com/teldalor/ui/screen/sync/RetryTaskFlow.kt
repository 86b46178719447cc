/*
 * Suspends to load a run's failed items, decides whether the coming retry counts as full, then
 * asks requestRetry for confirmation. A RetryTaskRequest carrying that decision is the confirmed
 * action.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope

/**
 * 加载失败项并在启动重做前打开条件确认。
 */
internal class RetryTaskFlow(
    private val syncState: SyncState,
    private val task: SyncTask,
    private val record: SyncRunRecord,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val conditionConfirmationState: MutableState<SyncConditionConfirmation?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // failedItemsFor may return null, and that case is treated the same as an empty list.
        val failedItems = syncState.failedItemsFor(
            taskId = task.id,
            runId = record.runId,
        )
        // The retry counts as full when no items are listed or some failures were not saved. For
        // example, 5 listed items with unsavedFailureCount 2 give true, and 5 items with 0 give
        // false.
        val fullRetry = failedItems.isNullOrEmpty() || record.unsavedFailureCount > 0
        // fullRetry only reaches RetryTaskRequest, which passes it to RetryTaskSnackbar.
        // retryFailedItems is called the same way in both cases.
        SyncRunDetailScreen.requestRetry(
            syncState = syncState,
            conditionConfirmationState = conditionConfirmationState,
            task = task,
            onConfirmed = RetryTaskRequest(
                syncState = syncState,
                task = task,
                record = record,
                scope = scope,
                snackbarHostState = snackbarHostState,
                fullRetry = fullRetry,
            ),
        )
    }
}
