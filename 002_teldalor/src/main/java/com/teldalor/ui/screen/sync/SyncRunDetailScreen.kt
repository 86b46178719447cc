/*
 * Shows one sync task and its run history, looked up by taskId. Task and run records come from
 * SyncState and are re-read on every recomposition. Device names are merged from two sources:
 * names loaded through loadPersistedDeviceNames for the task's device endpoints, and names of
 * devices DeviceState currently lists, with the latter winning. The top bar offers back and edit
 * navigation. A floating action button clears the history by calling clearRecordsAndNotify on the
 * remembered coroutine scope. That scope and the snackbar host are also handed to every record
 * item.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.model.StringMapUiState
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Route for a single task; taskId is the only input, and every other value is resolved inside
 * Content.
 */
class SyncRunDetailScreen(
    private val taskId: Long
) : AppScreenRoute {

    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val syncState: SyncState = koinInject()
        val deviceState: DeviceState = koinInject()
        val database: TeldaLorDatabase = koinInject()
        val snackbarHostState = remember { SnackbarHostState() }
        val coroutineScope = rememberCoroutineScope()
        // May be null when SyncState has no task for this id; the title, the actions and the grid
        // all branch on that.
        val task = syncState.getTask(taskId)
        val records = syncState.recordsFor(taskId)
        // Drives two things together: whether the clear button exists, and whether the grid
        // reserves space below its last item for it.
        val canClearRecords = task != null && records.isNotEmpty()
        // Rebuilt on each recomposition from the current device list; if two devices share an id,
        // associate keeps the last one.
        val connectedDeviceNameById = deviceState.devices.associate { device -> device.id to device.name }
        // Recomputed only when task changes. Only Device endpoints with a non-blank ref are
        // collected, and the set collapses duplicates: a task syncing device "a" to device "a"
        // yields just {"a"}.
        val taskDeviceIds = remember(task) {
            buildSet {
                task?.let { taskEntry ->
                    if (taskEntry.sourceType == SyncEndpointType.Device && taskEntry.sourceRef.isNotBlank()) {
                        add(taskEntry.sourceRef)
                    }
                    if (taskEntry.targetType == SyncEndpointType.Device && taskEntry.targetRef.isNotBlank()) {
                        add(taskEntry.targetRef)
                    }
                }
            }
        }
        // Starts empty, so until the load finishes the screen shows only names of connected
        // devices.
        var persistedDeviceNameById by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
        // Keyed by the id set: a new set cancels the running load and starts another, while the
        // same set keeps the loaded result. An empty set still triggers one call.
        LaunchedEffect(taskDeviceIds) {
            persistedDeviceNameById = loadPersistedDeviceNames(
                deviceIds = taskDeviceIds,
                database = database
            )
        }
        // Names of currently connected devices override the persisted ones.
        val deviceNameById = persistedDeviceNameById + connectedDeviceNameById

        // The title falls back to the generic run details text when the task is missing or its
        // name is blank.
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = task?.name?.takeIf { value -> value.isNotBlank() }
                                ?: AppStrings.ui_run_details
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = AppStrings.ui_back
                            )
                        }
                    },
                    actions = {
                        task?.let { currentTask ->
                            IconButton(onClick = { navigator.push(SyncEditScreen(currentTask.id)) }) {
                                // Edit appears only when the task exists and opens SyncEditScreen
                                // for that task's id.
                                Icon(
                                    imageVector = Icons.Default.Edit,
                                    contentDescription = AppStrings.edit_task
                                )
                            }
                        }
                    }
                )
            },
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState)
            },
            floatingActionButton = if (canClearRecords) {
                {
                    // The count is read when clicked, before the coroutine starts, so it reflects
                    // the records shown at that moment rather than the list after clearing.
                    ExtendedFloatingActionButton(
                        onClick = {
                            val recordCount = records.size
                            coroutineScope.launch {
                                clearRecordsAndNotify(
                                    snackbarHostState = snackbarHostState,
                                    recordCount = recordCount,
                                    syncState = syncState,
                                    taskId = taskId
                                )
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = Icons.Default.DeleteSweep,
                                contentDescription = null
                            )
                        },
                        text = { Text(text = AppStrings.sync_history_clear) },
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer
                    )
                }
            } else {
                // Passing null instead of an empty lambda leaves the scaffold with no button at
                // all.
                null
            }
        ) { padding ->
            GridList(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(bottom = 8.dp),
                fabPadding = if (canClearRecords) gridListFabPadding else 0.dp,
                horizontalSpacing = 10.dp,
                verticalSpacing = 10.dp,
                content = {
                    if (task == null) {
                        // With no task, only this message is shown; no summary card and no
                        // records.
                        item {
                            Text(text = AppStrings.sync_entry_missing)
                        }
                    } else {
                        // The summary card spans the full row, whatever the column count.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            // The merged name map is wrapped in StringMapUiState rather than
                            // passed as a plain Map.
                            SyncTaskSummaryCard(
                                task = task,
                                deviceNameById = StringMapUiState(deviceNameById)
                            )
                        }
                        // A task with no runs still shows its summary card, followed by this
                        // message.
                        if (records.isEmpty()) {
                            item {
                                Text(text = AppStrings.sync_history_empty)
                            }
                        } else {
                            // Items are keyed by runId, so each item's state stays with its record
                            // when the list changes. The grid requires keys to be distinct, so
                            // runIds must be unique within records.
                            items(
                                count = records.size,
                                key = { index -> records[index].runId }) { index ->
                                SyncRunRecordItem(
                                    record = records[index],
                                    task = task,
                                    syncState = syncState,
                                    coroutineScope = coroutineScope,
                                    snackbarHostState = snackbarHostState
                                )
                            }
                        }
                    }
                }
            )
        }
    }
}
