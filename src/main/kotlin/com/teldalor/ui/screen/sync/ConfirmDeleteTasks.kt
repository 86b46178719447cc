/*
 * Asks for confirmation through a short snackbar with a Delete action before deleting the given
 * tasks. Only a tap on the action deletes each target through the sync state, exits selection
 * mode, clears the selection and shows how many tasks were deleted; a dismissal changes nothing.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import strings.AppStrings

internal suspend fun confirmDeleteTasks(
    snackbarHostState: SnackbarHostState,
    targets: List<SyncTask>,
    syncState: SyncState,
    selectionMode: MutableState<Boolean>,
    selectedTaskIds: MutableState<Set<Long>>
) {
    when (
        showLatestSnackbar(
            hostState = snackbarHostState,
            message = AppStrings.ui_you_sure_you_want_delete_arg0_tasks.format(targets.size.toString()),
            actionLabel = AppStrings.ui_delete,
            withDismissAction = true,
            duration = SnackbarDuration.Short
        )
    ) {
        SnackbarResult.ActionPerformed -> {
            targets.forEach { syncState.deleteTask(it.id) }
            selectionMode.value = false
            selectedTaskIds.value = emptySet()
            // Both snackbars take their count from the target list, so the confirmation and the
            // result report the same number.
            showLatestSnackbar(
                hostState = snackbarHostState,
                message = AppStrings.ui_arg0_tasks_deleted.format(targets.size.toString())
            )
        }
        SnackbarResult.Dismissed -> Unit
    }
}
