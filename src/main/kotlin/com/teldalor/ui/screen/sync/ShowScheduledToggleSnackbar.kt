/*
 * Reports with a snackbar how many scheduled tasks had scheduled execution switched; nextEnabled
 * picks the enabled or the closed message, and the list's size fills the count.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.SyncTask
import strings.AppStrings

internal suspend fun showScheduledToggleSnackbar(snackbarHostState: SnackbarHostState, nextEnabled: Boolean, selectedScheduledTasks: List<SyncTask>) {
    showLatestSnackbar(
        hostState = snackbarHostState,
        message = if (nextEnabled) {
            AppStrings.ui_scheduled_execution_arg0_tasks_has_been_enabled.format(selectedScheduledTasks.size.toString())
        } else {
            AppStrings.ui_scheduled_execution_arg0_tasks_has_been_closed.format(selectedScheduledTasks.size.toString())
        }
    )
}
