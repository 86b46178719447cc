/*
 * Shows a snackbar saying how many tasks were started, with the count taken from the size of the
 * target list.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.SyncTask
import strings.AppStrings

internal suspend fun showTasksStartedSnackbar(snackbarHostState: SnackbarHostState, targets: List<SyncTask>) {
    showLatestSnackbar(
        hostState = snackbarHostState,
        message = AppStrings.ui_arg0_tasks_started.format(targets.size.toString())
    )
}
