/*
 * Confirm handlers for a sync-task edit route. Each one resets its pending-task holder, then
 * launches a coroutine that saves the pending task with SyncState.prepareTaskSave, passing the
 * route's own task as the second argument. A failure shows a snackbar and stops. On success, the
 * saved id is published as a navigator result under SyncEditToken. The definition handler then
 * stores the saved task as the pending reverse task, while the reverse handler adds it to the
 * reverseTasks list.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.service.network.StorageReference
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.StorageDestination
import com.teldalor.ui.state.main.storageDestination
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

data class SyncEditScreen(
    val task: SyncTask,
) : AppScreenRoute {

    private fun onReverseTaskConfirmed(
        coroutineScope: CoroutineScope,
        pendingReverseTask: MutableState<SyncTask?>,
        pending: SyncTask,
        syncState: SyncState,
        navigator: AppNavigator,
        snackbarHostState: SnackbarHostState,
        reverseTasks: MutableState<List<SyncTask>>,
    ) {
        setPendingReverseTask(pendingReverseTask, null)
        coroutineScope.launch {
            // Because getOrElse is inline, the return@launch in its lambda ends the whole
            // coroutine once the snackbar is dismissed. The navigator result and the list update
            // are then skipped.
            val savedTask = syncState.prepareTaskSave(pending, this@SyncEditScreen.task).getOrElse { error ->
                snackbarHostState.showSnackbar(error.message ?: "Failed to create reverse task")
                return@launch
            }
            // The navigator result carries only the saved task's id, not the task.
            navigator.setResult(SyncEditToken, savedTask.id)
            // distinctBy keeps the first item for each id. For example, [A(id=1)] + A'(id=1) stays
            // [A], so a re-saved task does not replace the existing entry.
            reverseTasks.value = (reverseTasks.value + savedTask).distinctBy { it.id }
            snackbarHostState.showSnackbar("Reverse task created")
        }
    }

    private fun onDefinitionTaskConfirmed(
        coroutineScope: CoroutineScope,
        pendingDefinitionTask: MutableState<SyncTask?>,
        pending: SyncTask,
        syncState: SyncState,
        navigator: AppNavigator,
        snackbarHostState: SnackbarHostState,
        pendingReverseTask: MutableState<SyncTask?>,
        reverseTasks: MutableState<List<SyncTask>>,
    ) {
        setPendingDefinitionTask(pendingDefinitionTask, null)
        coroutineScope.launch {
            val savedTask = syncState.prepareTaskSave(pending, this@SyncEditScreen.task).getOrElse { error ->
                snackbarHostState.showSnackbar(error.message ?: "Failed to create backup task")
                return@launch
            }
            navigator.setResult(SyncEditToken, savedTask.id)
            // The saved backup goes into the pending reverse holder rather than into reverseTasks,
            // which this handler leaves unchanged.
            setPendingReverseTask(pendingReverseTask, savedTask)
            snackbarHostState.showSnackbar("Definition backup task created")
        }
    }
}
