/*
 * Reports the result of a run request: an accepted message naming the task, or else an
 * already-active message.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState

import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.SyncTask

import strings.AppStrings

internal suspend fun showSyncRequestSnackbar(
    snackbarHostState: SnackbarHostState,
    accepted: Boolean,
    task: SyncTask
) = showLatestSnackbar(
    snackbarHostState,
    if (accepted) {
        // A blank name falls back to the unnamed-sync label, so a name of only spaces shows that
        // label.
        AppStrings.sync_request_accepted.format(task.name.ifBlank { AppStrings.ui_unnamed_sync })
    } else {
        AppStrings.sync_already_active
    }
)
