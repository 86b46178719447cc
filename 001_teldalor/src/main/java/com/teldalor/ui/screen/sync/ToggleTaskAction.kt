/*
 * Flips whether one sync task runs on its schedule, then shows a snackbar saying scheduled
 * execution is now enabled or closed.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

private class ToggleTaskAction(
    private val task: SyncTask,
    private val syncState: SyncState,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // The new value negates the captured task's flag, so enabled = true becomes false and the
        // closed message follows.
        val enabled = !task.enabled
        syncState.updateEnabled(task.id, enabled)
        scope.launch {
            snackbarHostState.showLatestSnackbar(if (enabled) AppStrings.ui_scheduled_execution_enabled else AppStrings.ui_scheduled_execution_closed)
        }
    }
}
