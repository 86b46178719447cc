package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldalor.data.StatusEnum
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.extensions.fileOperationKey
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.GridListFabPadding
import com.teldalor.ui.components.model.StringMapUiState
import com.teldalor.ui.components.pagestate.PageErrorState
import com.teldalor.ui.components.pagestate.PageErrorType
import com.teldalor.ui.components.pagestate.PageStateLayout
import com.teldalor.ui.components.pagestate.PageViewState
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.navigation.localAppNavigator
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncFailureItem
import com.teldalor.ui.state.main.SyncRunItemKind
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncRunStatus
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.currentTaskAttention
import com.teldalor.ui.state.main.unmetRunConditions

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

import strings.AppStrings

class SyncRunDetailScreen(
    private val taskId: Long,
) : AppScreenRoute {
    /**
     * The task id is part of the key so screens for different tasks are told apart.
     */
    override val routeKey: String
        get() = "SyncRunDetail:$taskId"

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = localAppNavigator.currentOrThrow
        val syncState: SyncState = koinInject()
        val taskState: TaskState = koinInject()
        val deviceState: DeviceState = koinInject()
        val networkState: NetworkState = koinInject()
        val database: TeldaLorDatabase = koinInject()
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        var conditionConfirmation by remember { mutableStateOf<SyncConditionConfirmation?>(null) }
        conditionConfirmation?.let { confirmation ->
            SyncConditionOverrideDialog(
                conditions = confirmation.conditions,
                onConfirm = remember(confirmation) {
                    {
                        // The confirmation is cleared before run() so the dialog closes first, and
                        // anything run() sets in the meantime is not wiped afterwards.
                        conditionConfirmation = null
                        confirmation.run()
                    }
                },
                onDismiss = remember { { conditionConfirmation = null } },
            )
        }
        val task = syncState.getTask(taskId)
        val records = syncState.recordsFor(taskId)
        // A missing task counts as not owned, which hides every local-only action.
        val canAccessLocalDetails = task?.let(syncState::isTaskOwnedByCurrentDevice) ?: false
        // Live statistics are collected only for a run that is active on this device.
        val isRunningLocally = canAccessLocalDetails &&
            task?.lastStatus == SyncRunStatus.Running
        val liveStatistics = rememberSyncRuntimeStatistics(taskId = taskId, isRunning = isRunningLocally) {
            val operations = syncState.activeOperationTasks(taskId)
            // Only operations still loading contribute wait reasons. The linked set drops
            // duplicates and keeps the order they were first seen.
            val waitReasons = operations
                .filter { operation -> operation.status == StatusEnum.LOADING }
                .flatMapTo(linkedSetOf()) { operation -> taskState.transferWaitReasons(operation.key) }
            syncRuntimeStatistics(operations, waitReasons)
        }
        var failureRecord by remember { mutableStateOf<SyncRunRecord?>(null) }
        var failureItems by remember { mutableStateOf<List<SyncFailureItem>?>(null) }
        var failuresLoading by remember { mutableStateOf(false) }
        var failuresLoadError by remember { mutableStateOf<String?>(null) }
        // The effect is keyed on runId, not on the record. Closing the dialog sets the key to
        // null, so reopening the same run loads it again.
        LaunchedEffect(failureRecord?.runId) {
            val record = failureRecord ?: return@LaunchedEffect
            // Old results are reset first so items or an error from a previously opened run never
            // show under this one.
            failureItems = null
            failuresLoading = true
            failuresLoadError = null
            try {
                failureItems = syncState.failureItems(taskId, record.runId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen or switching runs is not
                // reported as a load error.
                throw e
            } catch (e: Exception) {
                failuresLoadError = e.message ?: e.toString()
            } finally {
                // This runs in finally so the spinner also stops after a failure or a
                // cancellation.
                failuresLoading = false
            }
        }
        var detailRecord by remember { mutableStateOf<SyncRunRecord?>(null) }
        var detailKind by remember { mutableStateOf<SyncRunItemKind?>(null) }
        var recoveryOpen by remember { mutableStateOf(false) }
        var recoveryAvailable by remember { mutableStateOf(false) }
        // The effect restarts whenever the task or its records change, so losing ownership resets
        // every dialog and flag that depends on it.
        LaunchedEffect(task, records) {
            // Local run details are only available while this device owns the task.
            if (!canAccessLocalDetails) {
                detailRecord = null
                recoveryOpen = false
                failureRecord = null
                recoveryAvailable = false
                return@LaunchedEffect
            }
            recoveryAvailable = syncState.hasRecoveryGroups(taskId)
        }
        // Ownership is checked again here because the effect above clears detailRecord only after
        // a composition. Without this check, one frame could still show the details of a task this
        // device no longer owns.
        detailRecord?.takeIf { canAccessLocalDetails }?.let { selectedRecord ->
            key(selectedRecord.runId, detailKind) {
                SyncRunDetailsDialog(
                    title = detailKind?.syncResultLabel() ?: AppStrings.sync_result_details,
                    participantLabels = selectedRecord.participants.associate { it.id to it.label },
                    loadItems = { kind, offset ->
                        detailKind = kind
                        syncState.runItems(selectedRecord.runId, kind, offset)
                    },
                    onClose = { detailRecord = null },
                    onRetry = if (selectedRecord.targets.isNotEmpty() && task != null) {
                        { item ->
                            val index = item.participant.removePrefix("target-").toIntOrNull()
                            // The participant is expected to look like "target-N", where N is an
                            // index into targets. For example, "target-2" selects the third
                            // target. Any other prefix, a non-numeric suffix or an index out of
                            // range gives null, and the retry then does nothing.
                            val target = index?.let(selectedRecord.targets::getOrNull)
                            val source = item.source
                            // An item with no source has nothing to retry, so it is ignored
                            // instead of retrying the whole target.
                            if (target != null && source != null) {
                                requestRetry(syncState, { conditionConfirmation = it }, task) { bypass ->
                                    syncState.retryStorageTargets(
                                        taskId = taskId,
                                        runId = selectedRecord.runId,
                                        targetOperationKeys = setOf(target.operationTaskKey),
                                        sourceOperationKeysByTarget = mapOf(
                                            target.operationTaskKey to setOf(source.fileOperationKey()),
                                        ),
                                        bypassRunConditions = bypass,
                                    )
                                    // The details dialog closes once the retry has started. If
                                    // confirmation is needed, that happens only after the user
                                    // confirms.
                                    detailRecord = null
                                }
                            }
                        }
                    } else {
                        // Without targets or a task there is nothing to address, so the dialog
                        // gets no retry action.
                        null
                    },
                )
            }
        }
        // This has the same double guard as the run details dialog, for the same reason.
        if (recoveryOpen && canAccessLocalDetails) {
            SyncRunDetailsDialog(
                title = AppStrings.sync_result_recovery,
                participantLabels = emptyMap(),
                loadItems = { kind, offset -> syncState.recoveryItems(taskId, kind, offset) },
                onClose = { recoveryOpen = false },
            )
        }
        val showSyncRecordsClearAction = canAccessLocalDetails && records.isNotEmpty()
        val deviceNameByDeviceId = deviceState.devices.associate { device -> device.id to device.name }
        // Blank refs are left out so the database lookup never asks for an empty id.
        val requiredDeviceIds = remember(task) {
            buildSet {
                if (task?.sourceType == SyncEndpointType.Device && task.sourceRef.isNotBlank()) {
                    add(task.sourceRef)
                }
                if (task?.targetType == SyncEndpointType.Device && task.targetRef.isNotBlank()) {
                    add(task.targetRef)
                }
            }
        }
        var persistedDeviceNameByDeviceId by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
        LaunchedEffect(requiredDeviceIds) {
            persistedDeviceNameByDeviceId = database.deviceNamesFor(requiredDeviceIds)
        }
        // When both maps hold an id, the right operand wins, so a live device name replaces the
        // stored one. For example, stored {a→"Old"} plus live {a→"New"} gives {a→"New"}.
        val knownDeviceNameByDeviceId = persistedDeviceNameByDeviceId + deviceNameByDeviceId
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(task?.name?.ifBlank { AppStrings.ui_run_details } ?: AppStrings.ui_run_details)
                    },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                    actions = {
                        if (task != null) {
                            // The flag is true when another device owns the task, which matches
                            // the take-ownership description below.
                            IconButton(onClick = { navigator.push(SyncEditScreen(task.id, !canAccessLocalDetails)) }) {
                                Icon(
                                    Icons.Default.Edit,
                                    contentDescription = if (canAccessLocalDetails) {
                                        AppStrings.ui_edit
                                    } else {
                                        AppStrings.sync_take_ownership
                                    },
                                )
                            }
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = if (showSyncRecordsClearAction) {
                {
                    ExtendedFloatingActionButton(
                        text = { Text(AppStrings.sync_clear_records) },
                        icon = { Icon(Icons.Default.Delete, contentDescription = null) },
                        onClick = {
                            val recordCount = records.size
                            scope.launch {
                                syncState.clearRecords(taskId)
                                snackbarHostState.showSnackbar("${AppStrings.sync_records_cleared} ($recordCount)")
                            }
                        },
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            } else {
                null
            },
        ) { paddingValues ->
            GridList(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(bottom = 8.dp),
                extraBottomPadding = if (showSyncRecordsClearAction) GridListFabPadding else 0.dp,
                horizontalSpacing = 10.dp,
                verticalSpacing = 10.dp,
            ) {
                // Without a task, only this message is shown, and the top bar has no edit action.
                if (task == null) {
                    item {
                        Text(AppStrings.sync_task_not_found)
                    }
                } else {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        SyncTaskSummaryCard(
                            task,
                            StringMapUiState(knownDeviceNameByDeviceId),
                            liveStatistics,
                            syncState.currentTaskAttention(task.id),
                        )
                    }
                    if (recoveryAvailable) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            OutlinedButton(onClick = { recoveryOpen = true }) {
                                Text(AppStrings.sync_result_recovery)
                            }
                        }
                    }
                    if (records.isEmpty()) {
                        item {
                            Text(AppStrings.sync_no_records)
                        }
                    } else {
                        // Using runId as the key keeps each card's state tied to its run when
                        // records are added or cleared.
                        items(records, key = { record -> record.runId }) { record ->
                            SyncRunRecordCard(
                                record = record,
                                task = task,
                                networkState = networkState,
                                ownedByCurrentDevice = canAccessLocalDetails,
                                onOpenDetails = { kind ->
                                    detailKind = kind
                                    detailRecord = record
                                },
                                onOpenFailures = {
                                    failureItems = null
                                    failuresLoading = true
                                    failureRecord = record
                                },
                                onRetry = {
                                    requestRetry(syncState, { conditionConfirmation = it }, task) { bypass ->
                                        scope.launch {
                                            // A non-null result is an error message to show. Null
                                            // means the retry was started.
                                            val error = syncState.retryRun(task.id, record.runId, bypass)
                                            if (error != null) {
                                                snackbarHostState.showSnackbar(error)
                                            }
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
        failureRecord?.let {
            AlertDialog(
                onDismissRequest = { failureRecord = null },
                confirmButton = {
                    TextButton(onClick = { failureRecord = null }) {
                        Text(AppStrings.ui_close)
                    }
                },
                title = { Text(AppStrings.sync_failed_files) },
                text = {
                    val pageState = when {
                        // onOpenFailures sets failuresLoading before the effect starts. That makes
                        // the first frame show Loading instead of the Empty state that null items
                        // would give.
                        failuresLoading -> PageViewState.Loading
                        failuresLoadError != null -> PageViewState.Error(
                            PageErrorState(PageErrorType.General, failuresLoadError),
                        )
                        // Null and empty lists both land here, and the user is pointed to retrying
                        // the whole task.
                        failureItems.isNullOrEmpty() -> PageViewState.Empty(AppStrings.sync_retry_whole_task)
                        else -> PageViewState.Content
                    }
                    PageStateLayout(
                        pageState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(120.dp, 400.dp),
                        scrollable = false,
                    ) {
                        LazyColumn {
                            items(failureItems.orEmpty()) { item ->
                                SyncFailureRow(item)
                            }
                        }
                    }
                },
            )
        }
    }

}

/**
 * Runs [start] at once when all run conditions of [expected] are met; otherwise asks for
 * confirmation first and reports whether the task's condition settings are still unchanged.
 */
private fun requestRetry(
    syncState: SyncState,
    setConfirmation: (SyncConditionConfirmation?) -> Unit,
    expected: SyncTask,
    start: (bypass: Boolean) -> Unit,
) {
    val unmet = syncState.unmetRunConditions(expected)
    if (unmet.isEmpty()) {
        start(false)
    } else {
        // The bypass flag is read when the user confirms, not when the dialog opens. It is
        // computed from the task as it is then, so an override is only granted while the condition
        // settings still match the ones the user saw.
        setConfirmation(
            SyncConditionConfirmation(unmet) {
                val current = syncState.getTask(expected.id)
                start(sameSyncConditionSettings(expected, current))
            },
        )
    }
}
