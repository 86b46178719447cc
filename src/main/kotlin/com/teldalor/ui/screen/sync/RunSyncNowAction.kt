/*
 * Decides how a run-now tap proceeds. Tasks that need a preview open the preview screen. All
 * others go through SyncManageScreen.requestRun, which receives RequestRunConfirmed as its
 * callback. The conditionConfirmation state is passed through to requestRun unchanged.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import com.teldalor.ui.state.main.requiresSyncPreview

import kotlinx.coroutines.CoroutineScope

internal class RunSyncNowAction(
    private val syncState: SyncState,
    private val task: SyncTask,
    private val navigator: AppNavigator,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val conditionConfirmation: MutableState<SyncConditionConfirmation?>
) : () -> Unit {
    override fun invoke() {
        // On this branch no run is requested and no snackbar is shown; the preview screen takes
        // over.
        if (requiresSyncPreview(syncState, task)) {
            navigator.push(SyncRunPreviewScreen(task.id))
        } else {
            // Only this task is submitted, wrapped in a one-element list.
            SyncManageScreen.requestRun(
                syncState,
                conditionConfirmation,
                listOf(task),
                RequestRunConfirmed(
                    syncState = syncState,
                    task = task,
                    scope = scope,
                    snackbarHostState = snackbarHostState
                )
            )
        }
    }
}
