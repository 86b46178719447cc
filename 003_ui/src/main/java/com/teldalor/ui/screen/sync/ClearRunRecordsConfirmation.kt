/*
 * Asks the user to confirm clearing the current task's run records through a snackbar with a Clear
 * action, and hands over a ClearRunRecordsAction as the work to do on confirmation.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.confirmSnackbarAction
import com.teldalor.ui.state.main.SyncState
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

/**
 * 先询问确认，确认后清空当前任务的执行记录。
 */
internal class ClearRunRecordsConfirmation(
    private val snackbarHostState: SnackbarHostState,
    private val recordCount: Int,
    private val syncState: SyncState,
    private val screen: SyncRunDetailScreen,
) : suspend CoroutineScope.() -> Unit {

    /**
     * Everything runs in the caller's coroutine, in the order confirm prompt first and clear
     * afterwards.
     */
    override suspend fun invoke(scope: CoroutineScope) {

        // The record count fills the message's placeholder, so a count of 3 puts "3" into the
        // text. The action object is passed without being called, and confirmSnackbarAction
        // decides whether it runs.
        confirmSnackbarAction(
            snackbarHostState = snackbarHostState,
            message = AppStrings.ui_arg0_execution_records_current_task_will_cleared_this_action
                .format(
                    recordCount.toString(),
                ),
            actionLabel = AppStrings.ui_clear,
            confirmedAction = ClearRunRecordsAction(
                syncState = syncState,
                screen = screen,
                snackbarHostState = snackbarHostState,
            ),
        )
    }
}
