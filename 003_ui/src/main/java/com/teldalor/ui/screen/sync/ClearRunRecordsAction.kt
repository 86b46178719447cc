/*
 * Clears the run records of the task shown on the sync run detail screen, then shows a snackbar
 * saying they were cleared.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.SyncState
import strings.AppStrings

internal class ClearRunRecordsAction(
    private val syncState: SyncState,
    private val screen: SyncRunDetailScreen,
    private val snackbarHostState: SnackbarHostState,
) : suspend () -> Unit {

    override suspend fun invoke() {

        syncState.clearRunRecords(
            taskId = screen.taskId,
        )

        // This runs only after clearRunRecords returns, so if that call throws, no snackbar
        // appears.
        snackbarHostState.showLatestSnackbar(
            message = AppStrings.ui_execution_records_cleared,
        )
    }
}
