/*
 * Copies a sync task in the sync state, then shows a snackbar saying it was copied.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

private class DuplicateTaskAction(
    private val syncState: SyncState,
    private val task: SyncTask,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // The copy is made at once, before the snackbar coroutine starts, so the message does not
        // hold up the duplication.
        syncState.duplicateTask(task.id)
        scope.launch {
            snackbarHostState.showLatestSnackbar(AppStrings.ui_task_copied)
        }
    }
}
