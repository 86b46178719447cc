/*
 * Runs after the retry conditions are confirmed. It asks SyncState to retry the run's failed
 * items, then shows a snackbar whose content depends on fullRetry.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 接收已确认的失败项重做请求并提交，随后显示提示。
 */
internal class RetryTaskRequest(
    private val syncState: SyncState,
    private val task: SyncTask,
    private val record: SyncRunRecord,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val fullRetry: Boolean,
) : (Boolean) -> Unit {
    override fun invoke(ignore: Boolean) {
        // The ignore value chosen during confirmation becomes ignorePathFilters here.
        syncState.retryFailedItems(
            taskId = task.id,
            runId = record.runId,
            ignorePathFilters = ignore,
        )
        // The snackbar gets its own coroutine because invoke does not suspend, so invoke returns
        // before the snackbar is shown.
        scope.launch {
            RetryTaskSnackbar(
                snackbarHostState = snackbarHostState,
                fullRetry = fullRetry,
                task = task,
            )()
        }
    }
}
