/*
 * Asks the user to confirm deleting one sync task through a snackbar. If they confirm, it removes
 * the task from the sync state and reports this with a second snackbar. All of it runs in a
 * coroutine on the given scope, because waiting for the snackbar result suspends.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

private class DeleteTaskAction(
    private val snackbarHostState: SnackbarHostState,
    private val task: SyncTask,
    private val syncState: SyncState,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The task is only deleted once the user confirms via the snackbar action
            val result = snackbarHostState.showLatestSnackbar(
                message = AppStrings.ui_confirm_deletion_task_arg0.format(task.name.ifBlank { AppStrings.ui_unnamed_sync }),
                actionLabel = AppStrings.ui_delete,
                withDismissAction = true,
                duration = SnackbarDuration.Short
            )
            // Material3 returns ActionPerformed only when the Delete action is pressed, so
            // dismissing the short snackbar or letting it time out leaves the task in place.
            if (result == SnackbarResult.ActionPerformed) {
                syncState.deleteTask(task.id)
                snackbarHostState.showLatestSnackbar(
                    AppStrings.ui_deleted_task_arg0.format(task.name.ifBlank { AppStrings.ui_unnamed_sync })
                )
            }
        }
    }
}
