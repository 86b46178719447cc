/*
 * Handles the user's answer to a run request. It asks the sync state to run the task if idle, then
 * reports acceptance or rejection in a snackbar.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState

import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RequestRunConfirmed(
    private val syncState: SyncState,
    private val task: SyncTask,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (Boolean) -> Unit {
    override fun invoke(ignore: Boolean) {
        // The flag is true only if ignore is true and the captured task's condition settings still
        // match the copy now held by syncState. A non-null result counts as accepted.
        val accepted = syncState.runNowIfIdle(
            task.id,
            ignore && sameSyncConditionSettings(task, syncState.getTask(task.id))
        ) != null
        scope.launch {
            showSyncRequestSnackbar(snackbarHostState, accepted, task)
        }
    }
}
