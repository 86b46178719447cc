/*
 * Starts one sync task right away through the sync state, then shows a snackbar naming the task,
 * using the unnamed label when its name is blank.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

private class RunTaskAction(
    private val syncState: SyncState,
    private val task: SyncTask,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // The run is requested synchronously, and the snackbar coroutine only reports it.
        syncState.runNow(task.id)
        scope.launch {
            snackbarHostState.showLatestSnackbar(
                AppStrings.ui_execution_has_started_arg0.format(task.name.ifBlank { AppStrings.ui_unnamed_sync })
            )
        }
    }
}
