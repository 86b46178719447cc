/*
 * Shows one sync task's summary card and its run history, and hosts the dialogs for failed files,
 * per-kind run details, recovery entries and run-condition override. Content reads the task and
 * its records from SyncState on every recomposition, while each dialog is driven by a MutableState
 * holder. These holders are passed to helper functions and handler objects, which open a dialog by
 * writing into its holder. Every retry path goes through requestRetry, which either runs the
 * action at once or stores a SyncConditionConfirmation so the override dialog at the top of
 * Content appears. Actions that touch local run data are gated by whether the current device owns
 * the task.
 */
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
import androidx.compose.runtime.MutableState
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
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.model.StringMapUiState
import com.teldalor.ui.components.pagestate.PageErrorState
import com.teldalor.ui.components.pagestate.PageErrorType
import com.teldalor.ui.components.pagestate.PageStateLayout
import com.teldalor.ui.components.pagestate.PageViewState
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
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

/**
 * Navigation route for the run details of the sync task identified by taskId.
 */
class SyncRunDetailScreen(
    internal val taskId: Long,
) : AppScreenRoute {
    /**
     * The key embeds taskId, so detail screens for different tasks stay distinct; task 42 gives
     * "SyncRunDetail:42".
     */
    override val routeKey: String
        get() = "SyncRunDetail:$taskId"

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val syncState: SyncState = koinInject()
        val taskState: TaskState = koinInject()
        val deviceState: DeviceState = koinInject()
        val networkState: NetworkState = koinInject()
        val database: TeldaLorDatabase = koinInject()
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        // Shared with requestRetry and the retry handlers; a non-null value means the override
        // dialog is visible and holds the action waiting for approval.
        val conditionConfirmationState = remember { mutableStateOf<SyncConditionConfirmation?>(null) }
        var conditionConfirmation by conditionConfirmationState
        conditionConfirmation?.let { confirmation ->
            SyncConditionOverrideDialog(
                conditions = confirmation.conditions,
                onConfirm = remember(confirmation) {
                    {
                        // Cleared before the action runs, so the dialog closes whatever the action
                        // does afterwards.
                        conditionConfirmation = null
                        confirmation.run()
                    }
                },
                onDismiss = remember { { conditionConfirmation = null } },
            )
        }
        val task = syncState.getTask(taskId)
        val records = syncState.recordsFor(taskId)
        // Without a task this is false; ownership by this device decides whether local details,
        // controls and clearing are offered.
        val canAccessLocalDetails = task?.let(syncState::isTaskOwnedByCurrentDevice) ?: false
        // Live statistics are only gathered while a run of a locally owned task is in progress.
        val isRunningLocally = canAccessLocalDetails &&
            task?.lastStatus == SyncRunStatus.Running
        val liveStatistics = rememberSyncRuntimeStatistics(taskId = taskId, running = isRunningLocally) {
            val operations = syncState.activeOperationTasks(taskId)
            // Only operations still in LOADING state contribute wait reasons, collected into an
            // insertion-ordered set; two loading operations reporting the same reason yield one
            // entry.
            val waitReasons = operations
                .filter { operation -> operation.status == StatusEnum.LOADING }
                .flatMapTo(linkedSetOf()) { operation -> taskState.transferWaitReasons(operation.key) }
            syncRuntimeStatistics(operations, waitReasons)
        }
        val failureRecordState = remember { mutableStateOf<SyncRunRecord?>(null) }
        var failureRecord by failureRecordState
        val failureItemsState = remember { mutableStateOf<List<SyncFailureItem>?>(null) }
        val failureItems by failureItemsState
        val failuresLoadingState = remember { mutableStateOf(false) }
        val failuresLoading by failuresLoadingState
        val failuresLoadErrorState = remember { mutableStateOf<String?>(null) }
        val failuresLoadError by failuresLoadErrorState
        // Keyed on the run id, so opening the failure dialog for a record, switching to another
        // record, or closing it (id becomes null) each relaunches the load.
        LaunchedEffect(failureRecord?.runId) {
            loadFailureItems(syncState, failureRecordState, failuresLoadingState, failuresLoadErrorState, failureItemsState)
        }
        val detailRecordState = remember { mutableStateOf<SyncRunRecord?>(null) }
        var detailRecord by detailRecordState
        val detailKindState = remember { mutableStateOf<SyncRunItemKind?>(null) }
        val detailKind by detailKindState
        val recoveryOpenState = remember { mutableStateOf(false) }
        var recoveryOpen by recoveryOpenState
        val recoveryAvailableState = remember { mutableStateOf(false) }
        val recoveryAvailable by recoveryAvailableState
        // Rechecked whenever the task or its record list changes, so the recovery button follows
        // the latest state.
        LaunchedEffect(task, records) {
            checkRecoveryState(
                canAccessLocalDetails, syncState, detailRecordState, recoveryOpenState, failureRecordState,
                recoveryAvailableState,
            )
        }
        // The dialog appears only with local access; if ownership is lost, it hides even though
        // detailRecord stays set.
        detailRecord?.takeIf { canAccessLocalDetails }?.let { selectedRecord ->
            key(selectedRecord.runId, detailKind) {
                SyncRunDetailsDialog(
                    title = detailKind?.let(::syncResultLabel) ?: AppStrings.sync_result_details,
                    participants = selectedRecord.participants.associate { it.id to it.label },
                    loadPage = { offset, limit -> loadDetailPage(syncState, selectedRecord, detailKindState, offset, limit) },
                    onDismiss = { detailRecord = null },
                    onRetryItem = if (selectedRecord.targets.isNotEmpty() && task != null) {
                        { item ->
                            val index = item.participant.removePrefix("target-").toIntOrNull()
                            val target = index?.let(selectedRecord.targets::getOrNull)
                            val source = item.source
                            if (target != null && source != null) {
                                // Retries one source file on one storage target; the bypass flag
                                // from requestRetry becomes ignorePathFilters.
                                requestRetry(syncState, conditionConfirmationState, task) { bypass ->
                                    syncState.retryStorageTargets(
                                        taskId = taskId,
                                        runId = selectedRecord.runId,
                                        storageTargetKeys = setOf(target.operationTaskKey),
                                        sourceKeysByTargetKey = mapOf(
                                            target.operationTaskKey to setOf(source.fileOperationKey()),
                                        ),
                                        ignorePathFilters = bypass,
                                    )
                                    // Runs only when the retry actually goes ahead, at once or
                                    // after the override is confirmed, and then closes the details
                                    // dialog.
                                    detailRecord = null
                                }
                            }
                        }
                    } else {
                        null
                    },
                )
            }
        }
        // Recovery entries do not depend on a run, so no participant names are supplied and paging
        // goes through loadRecoveryPage.
        if (recoveryOpen && canAccessLocalDetails) {
            SyncRunDetailsDialog(
                title = AppStrings.sync_result_recovery,
                participants = emptyMap(),
                loadPage = { offset, limit -> loadRecoveryPage(syncState, offset, limit) },
                onDismiss = { recoveryOpen = false },
            )
        }
        // The clear button needs both local access and at least one record.
        val showSyncRecordsClearAction = canAccessLocalDetails && records.isNotEmpty()
        val deviceNameByDeviceId = deviceState.devices.associate { device -> device.id to device.name }
        // Remembered per task: the ids of device endpoints at source and target. Blank references
        // are skipped, and a null task gives an empty set.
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
        val persistedDeviceNameByDeviceIdState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
        val persistedDeviceNameByDeviceId by persistedDeviceNameByDeviceIdState
        // Persisted names are reloaded only when the set of required device ids changes.
        LaunchedEffect(requiredDeviceIds) {
            loadPersistedDeviceNames(requiredDeviceIds, persistedDeviceNameByDeviceIdState, database)
        }
        // With map plus, right-hand entries win, so a currently known device's name replaces the
        // persisted one for the same id.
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
                            // Without local access the edit screen opens with the flag set, and
                            // the icon is labelled as taking ownership instead of editing.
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
                                // Launched in the remembered scope because the snackbar
                                // confirmation suspends and must outlive the click handler.
                                confirmClearRunRecords(snackbarHostState, recordCount, syncState, taskId)
                            }
                        },
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            } else {
                {}
            },
        ) { paddingValues ->
            GridList(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(bottom = 8.dp),
                fabPadding = if (showSyncRecordsClearAction) gridListFabPadding else 0.dp,
                horizontalSpacing = 10.dp,
                verticalSpacing = 10.dp,
            ) {
                if (task == null) {
                    item {
                        Text(AppStrings.sync_task_not_found)
                    }
                } else {
                    // The summary spans every column of the grid, so it sits above the run cards
                    // in full width.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        SyncTaskSummaryCard(
                            task,
                            StringMapUiState(knownDeviceNameByDeviceId),
                            liveStatistics,
                            syncState.currentTaskAttention(task.id),
                        )
                    }
                    // Set by checkRecoveryState; the button only opens the recovery dialog, which
                    // also requires local access.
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
                        // Keyed by run id, so each card's state follows its record when runs are
                        // added or removed.
                        items(records, key = { record -> record.runId }) { record ->
                            SyncRunRecordCard(
                                task = task,
                                record = record,
                                targetNames = networkState.entries.associate { it.id to it.network.name },
                                onRetry = RetryTaskLauncher(scope, syncState, task, record, snackbarHostState, conditionConfirmationState),
                                onTargetRetry = RetryStorageKeyHandler(syncState, task, record, conditionConfirmationState),
                                onItemRetry = RetrySourceKeyHandler(syncState, task, record, conditionConfirmationState),
                                onControl = ControlStorageRunHandler(syncState, task),
                                canControl = canAccessLocalDetails,
                                onShowFailures = LoadFailuresAction(record, failureItemsState, failuresLoadingState, failureRecordState),
                                onShowDetails = SelectDetailKindAction(record, detailKindState, detailRecordState),
                            )
                        }
                    }
                }
            }
        }
        // Shown while a record's failures are selected; both dismissal and Close reset the record,
        // which also relaunches the load effect.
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
                        failuresLoading -> PageViewState.Loading
                        failuresLoadError != null -> PageViewState.Error(
                            PageErrorState(PageErrorType.General, failuresLoadError),
                        )
                        // A null or empty failure list shows the hint to retry the whole task
                        // instead of an empty list.
                        failureItems.isNullOrEmpty() -> PageViewState.Empty(AppStrings.sync_retry_whole_task)
                        else -> PageViewState.Content
                    }
                    PageStateLayout(
                        pageState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(120.dp, 400.dp),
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

    companion object {
        /**
         * Runs [onConfirmed] at once when all run conditions of [task] are met; otherwise asks for
         * confirmation first and reports whether the task's condition settings are still unchanged.
         */
        fun requestRetry(
            syncState: SyncState,
            conditionConfirmationState: MutableState<SyncConditionConfirmation?>,
            task: SyncTask,
            onConfirmed: (bypass: Boolean) -> Unit,
        ) {
            // The unmet run conditions of the task as it was when retry was requested.
            val unmet = syncState.unmetRunConditions(task)
            if (unmet.isEmpty()) {
                // Nothing to override, so the action runs immediately without bypass.
                onConfirmed(false)
            } else {
                // Storing the confirmation makes Content show the override dialog; the action runs
                // only if the user confirms.
                conditionConfirmationState.value =
                    SyncConditionConfirmation(unmet) {
                        // The task is re-read at confirm time because it may have been edited or
                        // removed while the dialog was open.
                        val current = syncState.getTask(task.id)
                        onConfirmed(sameSyncConditionSettings(task, current))
                    }
            }
        }
    }
}
