/*
 * Duplicates a sync task in the shared state, then shows a task-copied snackbar; the class works
 * as a no-argument callback.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState

import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DuplicateTask(
    private val syncState: SyncState,
    private val task: SyncTask,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        syncState.duplicateTask(task.id)
        // The snackbar call suspends, so it is launched in the scope after the copy has already
        // been made.
        scope.launch {
            showTaskCopiedSnackbar(snackbarHostState)
        }
    }
}
