/*
 * Flips a task's enabled flag in the sync state, then shows the matching schedule snackbar from a
 * coroutine.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState

import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleSyncEnabled(
    private val task: SyncTask,
    private val syncState: SyncState,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // This value comes from the captured task, not from syncState. For example, enabled true
        // writes false and shows the closed message.
        val nextEnabled = !task.enabled
        syncState.updateEnabled(task.id, nextEnabled)
        scope.launch {
            showScheduleSnackbar(snackbarHostState, nextEnabled)
        }
    }
}
