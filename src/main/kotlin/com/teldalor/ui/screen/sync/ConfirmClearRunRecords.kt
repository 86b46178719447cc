/*
 * Asks through a snackbar whether to clear one task's run records; on confirmation it clears them
 * through the sync state, then posts a follow-up snackbar saying they were cleared.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.confirmSnackbarAction
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.SyncState
import strings.AppStrings

/**
 * recordCount only fills the message text, so a count of 3 reads as "3"; taskId alone picks which
 * records get cleared.
 */
suspend fun confirmClearRunRecords(
    snackbarHostState: SnackbarHostState,
    recordCount: Int,
    syncState: SyncState,
    taskId: Long,
) {
    // Clearing runs only after the user confirms via the snackbar action; dismissing leaves the
    // records untouched.
    confirmSnackbarAction(
        snackbarHostState = snackbarHostState,
        message = AppStrings.ui_arg0_execution_records_current_task_will_cleared_this_action
            .format(recordCount.toString()),
        actionLabel = AppStrings.ui_clear,
        onAction = {
            syncState.clearRunRecords(taskId)
            showLatestSnackbar(snackbarHostState, AppStrings.ui_execution_records_cleared)
        },
    )
}
