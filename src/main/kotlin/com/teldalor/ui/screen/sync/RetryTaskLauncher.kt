/*
 * Gives the UI a plain, non-suspending callback that starts RetryTaskFlow in a new coroutine of
 * the given scope.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 在给定协程作用域中启动异步重做流程。
 */
internal class RetryTaskLauncher(
    private val scope: CoroutineScope,
    private val syncState: SyncState,
    private val task: SyncTask,
    private val record: SyncRunRecord,
    private val snackbarHostState: SnackbarHostState,
    private val conditionConfirmationState: MutableState<SyncConditionConfirmation?>,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke does not wait for the failed-item lookup or for the
        // confirmation.
        scope.launch {
            // A new flow is built on every launch. The same scope is passed on so that
            // RetryTaskRequest can later launch its snackbar there.
            RetryTaskFlow(
                syncState = syncState,
                task = task,
                record = record,
                scope = scope,
                snackbarHostState = snackbarHostState,
                conditionConfirmationState = conditionConfirmationState,
            )()
        }
    }
}
