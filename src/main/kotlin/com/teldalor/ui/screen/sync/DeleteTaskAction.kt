/*
 * Deletes a sync task only after the user confirms through a snackbar action. Invoking the
 * callback launches a coroutine in the given scope, which shows a confirmation naming the task
 * and, once its action is pressed, deletes the task by id and reports the deletion in a second
 * snackbar.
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

internal class DeleteTaskAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val task: SyncTask,
    private val syncState: SyncState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            deleteTaskWithSnackbar(
                snackbarHostState = snackbarHostState,
                task = task,
                syncState = syncState,
            )
        }
    }
}

private suspend fun deleteTaskWithSnackbar(
    snackbarHostState: SnackbarHostState,
    task: SyncTask,
    syncState: SyncState,
) {
    // Blank names fall back to a generic label, so messages never show an empty name.
    val taskName = task.name.ifBlank { AppStrings.ui_unnamed_sync }
    val confirmMessage = AppStrings.ui_confirm_deletion_task_arg0.format(taskName)
    val result = snackbarHostState.showLatestSnackbar(
        message = confirmMessage,
        actionLabel = AppStrings.ui_delete,
        withDismissAction = true,
        duration = SnackbarDuration.Short,
    )
    // Any other result leaves the task in place.
    if (result == SnackbarResult.ActionPerformed) {
        syncState.deleteTask(task.id)
        snackbarHostState.showLatestSnackbar(
            AppStrings.ui_deleted_task_arg0.format(task.name.ifBlank { AppStrings.ui_unnamed_sync }),
        )
    }
}
