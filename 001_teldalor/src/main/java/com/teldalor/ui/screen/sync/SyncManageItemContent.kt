/*
 * Renders the grid item at a given index as a sync task card. It connects each card action to
 * shared selection state, the navigator, or SyncState calls launched in the supplied coroutine
 * scope, with results shown as snackbars. Selection lives in a shared MutableState set, so all
 * cards read and replace the same set. Deleting runs in order: optimistic removal, delete, restore
 * on failure, an Undo snackbar, then local cleanup only if not undone.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.teldalor.ui.components.model.StringMapUiState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SyncManageItemContent(
    private val items: List<Any?>,
    private val deviceNameById: Map<String, String>,
    private val selectedTaskIds: MutableState<Set<String>>,
    private val navigator: AppNavigator,
    private val syncState: SyncState,
    private val coroutineScope: CoroutineScope,
    private val selectionMode: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        // The cast is unchecked, so an item at this index that is not a SyncTask throws
        // ClassCastException; only task items may reach this index.
        val task = items[index] as SyncTask
        val stringMapState = StringMapUiState(deviceNameById)
        SyncTaskCard(
            task = task,
            deviceNameById = stringMapState,
            selectionMode = selectionMode.value,
            isSelected = task.id in selectedTaskIds.value,
            onSelectionToggle = {
                selectedTaskIds.value =
                    if (task.id in selectedTaskIds.value) {
                        // The set is replaced rather than mutated, so the MutableState sees a new
                        // value and readers recompose; tapping a selected id removes it, otherwise
                        // it is added.
                        selectedTaskIds.value - task.id
                    } else {
                        selectedTaskIds.value + task.id
                    }
            },
            onEdit = { navigator.navigateToCreateSyncTask(editId = task.id) },
            onDuplicate = { navigator.navigateToCreateSyncTask(duplicateOf = task.id) },
            onRun = {
                coroutineScope.launch {
                    val result = syncState.runSyncTaskNow(task)
                    // Null and blank failure messages both become an empty string, which ifBlank
                    // replaces, so a message of "  " shows "Sync failed".
                    result.fold(
                        onSuccess = { snackbarHostState.showSnackbar("Sync completed") },
                        onFailure = {
                            snackbarHostState.showSnackbar(
                                it.message?.takeIf { msg -> msg.isNotBlank() }.orEmpty()
                                    .ifBlank { "Sync failed" }
                            )
                        }
                    )
                }
            },
            onTestConnection = {
                coroutineScope.launch {
                    val result = syncState.testConnection(task)
                    result.fold(
                        onSuccess = { snackbarHostState.showSnackbar("Connection successful") },
                        onFailure = {
                            snackbarHostState.showSnackbar(
                                it.message?.takeIf { msg -> msg.isNotBlank() }.orEmpty()
                                    .ifBlank { "Connection failed" }
                            )
                        }
                    )
                }
            },
            onFileBrowser = { navigator.navigateToSyncFileBrowser(task.id) },
            onToggleEnabled = {
                coroutineScope.launch {
                    // Only failures show a snackbar; a null or blank message falls back to "Failed
                    // to update".
                    syncState.toggleEnabled(task).onFailure { error ->
                        snackbarHostState.showSnackbar(
                            error.message?.takeIf { it.isNotBlank() } ?: "Failed to update"
                        )
                    }
                }
            },
            onDelete = {
                coroutineScope.launch {
                    val currentTask = task
                    // The copy is taken before removal so the same snapshot can be restored after
                    // a failed delete or an Undo.
                    val deletedBackup = currentTask.copy()
                    // Read before anything changes, so the flag reflects the moment of the tap; it
                    // later decides whether restore deletes the backup folder and whether cleanup
                    // is skipped.
                    val backupInFlight = currentTask.id in syncState.backupInFlightTaskIds.value

                    // 1) Optimistically remove from list.
                    syncState.removeTaskOptimistically(currentTask.id)

                    // 2) Delete. If nothing is deleted, restore list state.
                    val deleteResult = syncState.deleteSync(currentTask)
                    // A failed Result is treated like a false return: both put the task back and
                    // end the action.
                    val deleted = deleteResult.getOrElse { false }
                    if (!deleted) {
                        syncState.restoreTaskOptimistically(deletedBackup)
                        snackbarHostState.showSnackbar("Failed to delete task")
                        return@launch
                    }

                    // 3) Show Undo before cleanup.
                    val result =
                        snackbarHostState.showSnackbar(
                            message = "Task deleted: ${currentTask.name}",
                            actionLabel = "Undo",
                            duration = SnackbarDuration.Short,
                        )
                    // showSnackbar suspends until the snackbar is dismissed or its action is
                    // tapped, so the cleanup below waits for that outcome; only an Undo tap
                    // restores the task.
                    if (result == SnackbarResult.ActionPerformed) {
                        // deleteBackupFolder is true only when no backup was running at tap time.
                        syncState
                            .restoreDeletedSync(deletedBackup, deleteBackupFolder = !backupInFlight)
                            .onFailure {
                                // Roll back optimistic UI if restore fails.
                                syncState.removeTaskOptimistically(currentTask.id)
                                snackbarHostState.showSnackbar("Failed to undo delete.")
                            }
                        // Returning here skips local cleanup whether the restore succeeded or
                        // failed.
                        return@launch
                    }

                    // 4) Best-effort local cleanup.
                    syncState.runBestEffortLocalCleanupForSync(
                        syncTaskId = currentTask.id,
                        skipIfBackupInFlight = backupInFlight,
                    )
                }
            },
        )
    }
}
