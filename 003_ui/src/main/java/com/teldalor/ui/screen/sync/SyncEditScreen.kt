package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.CircleArrowLeft
import com.composables.icons.lucide.Lucide
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.Local
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.data.main.network.buildProtocolId
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.components.dialog.SyncPathSelectorDialog
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.StorageDestination
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncMode
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.compose.koinInject
import strings.AppStrings

class SyncEditScreen(
    private val taskId: Long? = null,
    private val takeOwnership: Boolean = false,
) : AppScreenRoute {

    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val syncState = koinInject<SyncState>()
        val deviceState = koinInject<DeviceState>()
        val networkState = koinInject<NetworkState>()
        val database = koinInject<TeldaLorDatabase>()
        val coroutineScope = rememberCoroutineScope()

        val revision = syncState.revision
        val snackbarHostState = remember { SnackbarHostState() }
        // Recomputed whenever syncState.revision changes, so a stored task changed elsewhere is
        // re-read. The form fields below are keyed on taskId only, so they keep the user's edits
        // and are not reset by a new revision.
        val existingTask = remember(revision, taskId) { taskId?.let { syncState.getTask(it) } }
        val initialTask = remember(existingTask) { existingTask ?: syncState.newTaskTemplate() }
        val endpoints = syncState.availableEndpoints()

        // Every saveable field is keyed on taskId, so opening a different task starts from that
        // task's values. Within one task the fields survive configuration changes and process
        // recreation.
        var name by rememberSaveable(taskId) { mutableStateOf(initialTask.name) }
        var enabled by rememberSaveable(taskId) { mutableStateOf(initialTask.enabled) }
        var isBackup by rememberSaveable(taskId) { mutableStateOf(initialTask.backup) }
        // Destinations are kept as JSON so that they survive saved instance state
        var destinationsJson by rememberSaveable(taskId) { mutableStateOf(Json.encodeToString(initialTask.destinations)) }
        val destinations = remember(destinationsJson) { Json.decodeFromString<List<StorageDestination>>(destinationsJson) }
        // Dialog state here uses plain remember and is lost on recreation, unlike the form fields.
        var showDestinationSelector by remember { mutableStateOf(false) }
        var destinationBrowsingNetwork by remember { mutableStateOf<NetworkEntry?>(null) }
        var destinationOldPath by remember { mutableStateOf("") }

        var sourceType by rememberSaveable(taskId) { mutableStateOf(initialTask.sourceType) }
        var sourceRef by rememberSaveable(taskId) { mutableStateOf(initialTask.sourceRef) }
        var sourcePath by rememberSaveable(taskId) { mutableStateOf(initialTask.sourcePath) }
        // The saved storage reference only applies while the saved endpoint is still selected
        var sourceReferenceJson by rememberSaveable(taskId, sourceType, sourceRef) {
            // Because the key includes the endpoint, switching back to the original type and ref
            // restores the stored reference. Any other endpoint starts with null until a file is
            // confirmed in the path picker.
            mutableStateOf(
                initialTask.sourceStorageReference
                    ?.takeIf { sourceType == initialTask.sourceType && sourceRef == initialTask.sourceRef }
                    ?.let { Json.encodeToString(it) },
            )
        }
        var targetType by rememberSaveable(taskId) { mutableStateOf(initialTask.targetType) }
        var targetRef by rememberSaveable(taskId) { mutableStateOf(initialTask.targetRef) }
        var targetPath by rememberSaveable(taskId) { mutableStateOf(initialTask.targetPath) }
        // Same rule as the source reference: only the task's original target type and ref bring
        // back its stored reference.
        var targetReferenceJson by rememberSaveable(taskId, targetType, targetRef) {
            mutableStateOf(
                initialTask.targetStorageReference
                    ?.takeIf { targetType == initialTask.targetType && targetRef == initialTask.targetRef }
                    ?.let { Json.encodeToString(it) },
            )
        }

        var includeSubFolder by rememberSaveable(taskId) { mutableStateOf(initialTask.includeSubdirectories) }
        var includeEmptyDirectories by rememberSaveable(taskId) { mutableStateOf(initialTask.includeEmptyDirectories) }
        var useIgnoreFiles by rememberSaveable(taskId) { mutableStateOf(initialTask.useIgnoreFiles) }
        // This is the committed selection, the one passed to saveTask.
        var ignoreFileSelection by rememberSaveable(taskId) {
            mutableStateOf(encodeIgnoreFileSelection(initialTask.ignoreFileNames))
        }
        // This draft is edited inside the chooser dialog. It is copied onto the committed
        // selection on confirm and reset from it on dismiss.
        var ignoreFileDraftSelection by rememberSaveable(taskId) {
            mutableStateOf(encodeIgnoreFileSelection(initialTask.ignoreFileNames))
        }
        // Not saveable; the effect below refills it on every run.
        var availableIgnoreFileNames by remember(taskId) { mutableStateOf<List<String>>(emptyList()) }
        var showIgnoreFileSelection by rememberSaveable(taskId) { mutableStateOf(false) }
        // These use plain remember and are seeded from initialTask. After recreation, a restored
        // source that differs from initialTask's counts as a change on the first effect run, so
        // the ignore-file selection gets filtered. On an ordinary first composition nothing is
        // filtered.
        var previousSourceType by remember(taskId) { mutableStateOf(initialTask.sourceType) }
        var previousSourceRef by remember(taskId) { mutableStateOf(initialTask.sourceRef) }
        var previousSourcePath by remember(taskId) { mutableStateOf(initialTask.sourcePath) }
        val ignoreFileNames = decodeIgnoreFileSelection(ignoreFileSelection)
        val ignoreFileDraftNames = decodeIgnoreFileSelection(ignoreFileDraftSelection)
        var filterText by rememberSaveable(taskId) { mutableStateOf(initialTask.filterRaw) }

        var conflictPolicy by rememberSaveable(taskId) { mutableStateOf(initialTask.conflictPolicy) }
        var syncMode by rememberSaveable(taskId) { mutableStateOf(initialTask.mode) }
        var bidiPolicy by rememberSaveable(taskId) { mutableStateOf(initialTask.bidiConflictPolicy) }
        var enableRecycle by rememberSaveable(taskId) { mutableStateOf(initialTask.recycleEnabled) }
        // Numbers are kept as text so the fields can hold empty or partial input. At save,
        // unparseable retention or threshold text becomes 30.
        var recycleRetentionText by rememberSaveable(taskId) { mutableStateOf(initialTask.recycleRetentionDays.toString()) }
        var deleteThresholdText by rememberSaveable(taskId) { mutableStateOf(initialTask.deleteThreshold.toString()) }
        var recordFolderChanges by rememberSaveable(taskId) { mutableStateOf(initialTask.includeRaw) }
        var notifyLevel by rememberSaveable(taskId) { mutableStateOf(initialTask.notifyLevel) }
        var triggerOnDeviceConnect by rememberSaveable(taskId) { mutableStateOf(initialTask.triggerOnDeviceConnect) }
        var triggerOnNetworkAvailable by rememberSaveable(taskId) { mutableStateOf(initialTask.triggerOnNetworkAvailable) }
        var requireWifi by rememberSaveable(taskId) { mutableStateOf(initialTask.requireWifi) }
        var requireCharging by rememberSaveable(taskId) { mutableStateOf(initialTask.requireCharging) }
        var disableRecycleConfirmVisible by remember { mutableStateOf(false) }
        var pendingDefinitionTask by remember { mutableStateOf<SyncTask?>(null) }
        var selectedScheduleType by rememberSaveable(taskId) { mutableStateOf(initialTask.scheduleType) }
        // Edited as text and converted back to minutes with syncScheduleTimeMinutes only when
        // saving.
        var scheduledTimeText by rememberSaveable(taskId) { mutableStateOf(syncScheduleTimeText(initialTask.scheduleTimeMinutes)) }
        var scheduledWeekdays by rememberSaveable(taskId) { mutableStateOf(initialTask.scheduleWeekdays) }
        var intervalMinutesText by rememberSaveable(taskId) {
            // A stored interval of zero or less is shown as 15, the same value used at save when
            // the text does not parse.
            mutableStateOf(initialTask.intervalMinutes.takeIf { it > 0L }?.toString() ?: "15")
        }
        var taskRetryCountText by rememberSaveable(taskId) { mutableStateOf(initialTask.retryCount.toString()) }
        var taskTimeoutSecondsText by rememberSaveable(taskId) { mutableStateOf(initialTask.timeoutSeconds.toString()) }
        var taskParallelismText by rememberSaveable(taskId) { mutableStateOf(initialTask.parallelism.toString()) }

        var reverseTaskToCreate by remember { mutableStateOf<SyncTask?>(null) }
        var existingTasks by remember { mutableStateOf<List<SyncTask>>(emptyList()) }
        var sourcePathSelectorVisible by rememberSaveable(taskId) { mutableStateOf(false) }
        var selectedSourcePathText by rememberSaveable(taskId) { mutableStateOf(sourcePath) }
        var targetPathSelectorVisible by rememberSaveable(taskId) { mutableStateOf(false) }
        var selectedTargetPathText by rememberSaveable(taskId) { mutableStateOf(targetPath) }
        var knownDeviceNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

        val profileDevices = deviceState.devices.associate { it.id to it.name }
        // Entries on the right of + win, so a listed device's current name replaces the name
        // stored in the database for the same id. For example, stored "A" and current "B" for one
        // id shows "B".
        val deviceNameMap = knownDeviceNames + profileDevices

        val sourceOptions = optionsFor(endpoints, sourceType, true)
        val targetOptions = optionsFor(endpoints, targetType, false)
        val sourceSelectableEndpoints = withSavedEndpoint(deviceNameMap, sourceType, sourceOptions, sourceRef)
        val targetSelectableEndpoints = withSavedEndpoint(deviceNameMap, targetType, targetOptions, targetRef)
        // This is null when the selected device or network is not currently listed, for example a
        // disconnected device. In that case the path picker dialog is not shown.
        val sourcePathPickerDisk: DiskBase? = when (sourceType) {
            SyncEndpointType.Local -> Local()
            SyncEndpointType.Device -> deviceState.devices.firstOrNull { it.id == sourceRef }
            SyncEndpointType.Network -> networkState.networks.firstOrNull { buildProtocolId(it) == sourceRef }
        }
        val targetPathPickerDisk: DiskBase? = when (targetType) {
            SyncEndpointType.Local -> Local()
            SyncEndpointType.Device -> deviceState.devices.firstOrNull { it.id == targetRef }
            SyncEndpointType.Network -> networkState.networks.firstOrNull { buildProtocolId(it) == targetRef }
        }

        // Device ids used by this task, so their names can be shown while disconnected
        val taskDeviceIds = remember(sourceType, sourceRef, targetType, targetRef) {
            buildSet {
                if (sourceType == SyncEndpointType.Device && sourceRef.isNotBlank()) {
                    add(sourceRef)
                }
                if (targetType == SyncEndpointType.Device && targetRef.isNotBlank()) {
                    add(targetRef)
                }
            }
        }
        // Ids with no database row are left out. The map is replaced rather than merged each time
        // the set of ids changes.
        LaunchedEffect(taskDeviceIds) {
            knownDeviceNames = taskDeviceIds.mapNotNull { id ->
                database.deviceDao().getById(id)?.let { id to it.name }
            }.toMap()
        }
        // Only new tasks get an automatic endpoint. If the current ref is not among the options,
        // it becomes the first option, or "" when there are none. An existing task keeps its saved
        // ref even when that endpoint is not offered.
        LaunchedEffect(sourceType, sourceOptions) {
            if (existingTask == null && sourceOptions.none { it.ref == sourceRef }) {
                sourceRef = sourceOptions.firstOrNull()?.ref ?: ""
            }
        }
        LaunchedEffect(targetType, targetOptions) {
            if (existingTask == null && targetOptions.none { it.ref == targetRef }) {
                targetRef = targetOptions.firstOrNull()?.ref ?: ""
            }
        }
        // The previous values are updated before the suspending lookup. If a key change cancels
        // this run, the restarted run therefore compares against the values this run saw, not the
        // original ones.
        LaunchedEffect(sourceType, sourceRef, sourcePath, useIgnoreFiles) {
            val sourceChanged = sourceType != previousSourceType ||
                sourceRef != previousSourceRef ||
                sourcePath != previousSourcePath
            previousSourceType = sourceType
            previousSourceRef = sourceRef
            previousSourcePath = sourcePath
            availableIgnoreFileNames = if (useIgnoreFiles) {
                syncState.findIgnoreFileNames(sourceType, sourceRef, sourcePath, sourceReferenceJson)
            } else {
                emptyList()
            }
            // Selections that no longer exist in the new source are dropped
            if (sourceChanged) {
                // This filters against the list just fetched. When useIgnoreFiles is off that list
                // is empty, so changing the source clears every selected name. Toggling
                // useIgnoreFiles alone only hides the chooser and keeps the selection.
                ignoreFileSelection = encodeIgnoreFileSelection(ignoreFileNames.filter { it in availableIgnoreFileNames })
                ignoreFileDraftSelection = ignoreFileSelection
            }
            if (availableIgnoreFileNames.isEmpty()) {
                showIgnoreFileSelection = false
            }
        }
        // Keyed on destinationsJson, so removing the first destination retargets to the new first
        // one. With no destinations, or when isBackup is off, the target fields are left as they
        // are.
        LaunchedEffect(isBackup, destinationsJson) {
            // A backup writes to its first destination
            val first = destinations.firstOrNull()
            if (isBackup && first != null) {
                targetType = first.type
                targetRef = first.ref
                targetPath = first.path
                targetReferenceJson = first.referenceJson
            }
        }

        // New tasks and tasks being taken over get strict endpoint checks. An existing task opened
        // without takeOwnership is checked leniently, and that is also the case in which the
        // notice at the top of the form is shown.
        val strictEndpointValidation = existingTask == null || takeOwnership
        // revision is part of the key, so the error is recomputed when the sync state changes even
        // if no field was edited.
        val errorMessage = remember(
            name, sourceType, sourceRef, sourcePath, targetType, targetRef, targetPath, revision,
            strictEndpointValidation,
        ) {
            syncState.validateTask(
                name = name,
                sourceType = sourceType,
                sourceRef = sourceRef,
                sourcePath = sourcePath,
                targetType = targetType,
                targetRef = targetRef,
                targetPath = targetPath,
                strictEndpointValidation = strictEndpointValidation,
            )
        }
        // The Save button needs all three checks to pass. The save handler converts retry count,
        // timeout and parallelism with toInt/toLong, which throw on non-numeric text, so saving
        // relies on this check rejecting such text.
        val executionSettingsValid = validSyncExecutionSettings(
            taskRetryCountText = taskRetryCountText,
            taskTimeoutSecondsText = taskTimeoutSecondsText,
            taskParallelismText = taskParallelismText,
        )
        val protectionSettingsValid = validSyncProtectionSettings(
            recycleRetentionText = recycleRetentionText,
            deleteThresholdText = deleteThresholdText,
            syncMode = syncMode,
            enableRecycle = enableRecycle,
        )
        val scheduleInputError = syncScheduleInputError(
            type = selectedScheduleType,
            timeText = scheduledTimeText,
            weekdays = scheduledWeekdays,
        )

        AppScaffold(
            topBar = {
                AppTopAppBar(
                    title = AppStrings.sections_sync,
                    navigationIcon = {
                        IconButton(onClick = { navigator.popBackStack() }) {
                            AppIcon(Lucide.CircleArrowLeft, null)
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = {
                AppButton(
                    onClick = {
                        syncState.saveTask(
                            taskId = taskId,
                            name = name,
                            enabled = enabled,
                            isBackup = isBackup,
                            destinations = destinations,
                            sourceType = sourceType,
                            sourceRef = sourceRef,
                            sourcePath = sourcePath,
                            sourceReferenceJson = sourceReferenceJson,
                            targetType = targetType,
                            targetRef = targetRef,
                            targetPath = targetPath,
                            targetReferenceJson = targetReferenceJson,
                            includeSubdirectories = includeSubFolder,
                            includeEmptyDirectories = includeEmptyDirectories,
                            useIgnoreFiles = useIgnoreFiles,
                            ignoreFileNames = ignoreFileNames,
                            filterRaw = filterText,
                            conflictPolicy = conflictPolicy,
                            scheduleType = selectedScheduleType,
                            scheduleTimeMinutes = syncScheduleTimeMinutes(scheduledTimeText),
                            scheduleWeekdays = scheduledWeekdays,
                            intervalMinutes = intervalMinutesText.toLongOrNull() ?: 15L,
                            includeRaw = recordFolderChanges,
                            mode = syncMode,
                            bidiConflictPolicy = bidiPolicy,
                            recycleEnabled = enableRecycle,
                            recycleRetentionDays = recycleRetentionText.toIntOrNull() ?: 30,
                            deleteThreshold = deleteThresholdText.toIntOrNull() ?: 30,
                            notifyLevel = notifyLevel,
                            triggerOnDeviceConnect = triggerOnDeviceConnect,
                            triggerOnNetworkAvailable = triggerOnNetworkAvailable,
                            requireWifi = requireWifi,
                            requireCharging = requireCharging,
                            taskRetryCount = taskRetryCountText.toInt(),
                            taskTimeoutSeconds = taskTimeoutSecondsText.toLong(),
                            taskParallelism = taskParallelismText.toInt(),
                            takeOwnership = takeOwnership,
                            onSaved = { navigator.popBackStack() },
                        )
                    },
                    enabled = errorMessage == null && executionSettingsValid && protectionSettingsValid &&
                        scheduleInputError == null,
                    text = AppStrings.ui_save,
                )
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(paddingValues = padding)
                    .padding(horizontal = AppDimension.screenHorizontalPadding)
                    .padding(bottom = 100.dp),
                verticalArrangement = AppSpacing.screenSectionSpacing,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (existingTask != null && !takeOwnership) {
                    Text(
                        text = AppStrings.ui_sync_other_agent_notice,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // Removing a destination drops every entry equal to it, so duplicates are removed
                // together.
                SyncTaskGeneralSection(
                    enabled = enabled,
                    onEnabledChange = { enabled = it },
                    isBackup = isBackup,
                    onIsBackupChange = { isBackup = it },
                    destinations = destinations,
                    knownDeviceNames = deviceNameMap,
                    onRemoveDestination = {
                        destinationsJson = Json.encodeToString(destinations.filterNot { item -> item == it })
                    },
                    onOpenDestinations = { showDestinationSelector = true },
                    name = name,
                    onNameChange = { name = it },
                    nameError = errorMessage == AppStrings.error_sync_name_required,
                )
                // Changing the type clears the ref, and changing the ref clears the path, so a
                // path is never kept for another endpoint. The ref change also re-keys the stored
                // reference, which then starts as null. For a new task, the effect above then
                // fills in the first available option.
                SyncEndpointSection(
                    title = AppStrings.ui_source,
                    endpointType = sourceType,
                    onEndpointTypeChange = {
                        sourceType = it
                        sourceRef = ""
                    },
                    endpointRef = sourceRef,
                    onEndpointRefChange = {
                        sourceRef = it
                        sourcePath = ""
                    },
                    endpointOptions = sourceSelectableEndpoints,
                    knownDeviceNames = deviceNameMap,
                    endpointPath = sourcePath,
                    onEndpointPathChange = { sourcePath = it },
                    selectedPath = selectedSourcePathText,
                    onSelectPathClick = { sourcePathSelectorVisible = true },
                    errorMessage = errorMessage,
                    errorPrefix = AppStrings.ui_source,
                )
                SyncEndpointSection(
                    title = AppStrings.ui_destination,
                    endpointType = targetType,
                    onEndpointTypeChange = {
                        targetType = it
                        targetRef = ""
                    },
                    endpointRef = targetRef,
                    onEndpointRefChange = {
                        targetRef = it
                        targetPath = ""
                    },
                    endpointOptions = targetSelectableEndpoints,
                    knownDeviceNames = deviceNameMap,
                    endpointPath = targetPath,
                    onEndpointPathChange = { targetPath = it },
                    selectedPath = selectedTargetPathText,
                    onSelectPathClick = { targetPathSelectorVisible = true },
                    errorMessage = errorMessage,
                    errorPrefix = AppStrings.ui_destination,
                )
                // Opening the chooser first resets the draft to the committed selection, so a
                // previously dismissed session's choices are not shown.
                SyncFiltersSection(
                    filterRaw = filterText,
                    onFilterRawChange = { filterText = it },
                    includeSubdirectories = includeSubFolder,
                    onIncludeSubdirectoriesChange = { includeSubFolder = it },
                    includeEmptyDirectories = includeEmptyDirectories,
                    onIncludeEmptyDirectoriesChange = { includeEmptyDirectories = it },
                    useIgnoreFiles = useIgnoreFiles,
                    onUseIgnoreFilesChange = { useIgnoreFiles = it },
                    ignoreFileNames = ignoreFileNames,
                    onChooseIgnoreFiles = {
                        ignoreFileDraftSelection = ignoreFileSelection
                        showIgnoreFileSelection = true
                    },
                )
                SyncAutomationSection(
                    includeRaw = recordFolderChanges,
                    onIncludeRawChange = { recordFolderChanges = it },
                    notifyLevel = notifyLevel,
                    onNotifyLevelChange = { notifyLevel = it },
                    triggerOnDeviceConnect = triggerOnDeviceConnect,
                    onTriggerOnDeviceConnectChange = { triggerOnDeviceConnect = it },
                    triggerOnNetworkAvailable = triggerOnNetworkAvailable,
                    onTriggerOnNetworkAvailableChange = { triggerOnNetworkAvailable = it },
                    requireWifi = requireWifi,
                    onRequireWifiChange = { requireWifi = it },
                    requireCharging = requireCharging,
                    onRequireChargingChange = { requireCharging = it },
                    taskRetryCountText = taskRetryCountText,
                    onTaskRetryCountTextChange = { taskRetryCountText = it },
                    taskTimeoutSecondsText = taskTimeoutSecondsText,
                    onTaskTimeoutSecondsTextChange = { taskTimeoutSecondsText = it },
                    taskParallelismText = taskParallelismText,
                    onTaskParallelismTextChange = { taskParallelismText = it },
                )
                SyncModeSettingsSection(
                    conflictPolicy = conflictPolicy,
                    onConflictPolicyChange = { conflictPolicy = it },
                    mode = syncMode,
                    onModeChange = { syncMode = it },
                    bidiPolicy = bidiPolicy,
                    onBidiPolicyChange = { bidiPolicy = it },
                    enableRecycle = enableRecycle,
                    onRequestDisableRecycle = { disableRecycleConfirmVisible = true },
                    onEnableRecycleChange = { enableRecycle = it },
                    recycleRetentionText = recycleRetentionText,
                    onRecycleRetentionTextChange = { recycleRetentionText = it },
                    protectionError = if (protectionSettingsValid) {
                        null
                    } else if (syncMode == SyncMode.FullMirror && enableRecycle) {
                        // FullMirror with the recycle bin enabled gets its own message. Every
                        // other protection failure is reported as a retention-days problem.
                        AppStrings.ui_recycle_bin_mirror_keep_required
                    } else {
                        AppStrings.ui_recycle_bin_days_required
                    },
                )
                // This section shows the threshold message whenever protection validation fails,
                // whichever field caused it.
                SyncBatchSettingsSection(
                    mode = syncMode,
                    deleteThresholdText = deleteThresholdText,
                    onDeleteThresholdTextChange = { deleteThresholdText = it },
                    protectionError = if (protectionSettingsValid) null else AppStrings.ui_sync_delete_threshold_required,
                )
                SyncScheduleSettingsSection(
                    scheduleType = selectedScheduleType,
                    onScheduleTypeChange = { selectedScheduleType = it },
                    scheduledTimeText = scheduledTimeText,
                    onScheduledTimeTextChange = { scheduledTimeText = it },
                    scheduledWeekdays = scheduledWeekdays,
                    onScheduledWeekdaysChange = { scheduledWeekdays = it },
                    intervalMinutesText = intervalMinutesText,
                    onIntervalMinutesTextChange = { intervalMinutesText = it },
                    inputError = scheduleInputError,
                )
            }
        }

        // The three callbacks either save a reverse task, close the dialog, or switch this task to
        // bidirectional instead.
        reverseTaskToCreate?.let { pending ->
            SyncReverseTaskDialog(
                existingTasks,
                {
                    // The dialog is cleared before launching, so it closes at once and cannot
                    // start a second save. existingTasks is emptied after the save whether or not
                    // it failed.
                    reverseTaskToCreate = null
                    coroutineScope.launch {
                        val error = syncState.saveReverseTask(pending, existingTasks, takeOwnership)
                        existingTasks = emptyList()
                        if (error == null) {
                            navigator.popBackStack()
                        } else {
                            snackbarHostState.showSnackbar(error)
                        }
                    }
                },
                { reverseTaskToCreate = null },
                {
                    reverseTaskToCreate = null
                    syncMode = SyncMode.Bidirectional
                },
            )
        }

        pendingDefinitionTask?.let { pending ->
            SyncDefinitionChangeDialog(
                onConfirm = {
                    pendingDefinitionTask = null
                    coroutineScope.launch {
                        // A successful save leaves the screen, unless existingTasks is non-empty.
                        // In that case the reverse-task dialog is offered with the same pending
                        // task.
                        val error = syncState.saveDefinitionChange(pending, takeOwnership)
                        when {
                            error != null -> snackbarHostState.showSnackbar(error)
                            existingTasks.isNotEmpty() -> reverseTaskToCreate = pending
                            else -> navigator.popBackStack()
                        }
                    }
                },
                onDismiss = { pendingDefinitionTask = null },
            )
        }
        if (disableRecycleConfirmVisible) {
            // Only disabling the recycle bin goes through this confirmation; enabling it is
            // applied directly by the section.
            SyncDisableRecycleDialog(
                onConfirm = {
                    enableRecycle = false
                    disableRecycleConfirmVisible = false
                },
                onDismiss = { disableRecycleConfirmVisible = false },
            )
        }

        // The confirmed file's path is used unless it is blank, in which case the path last
        // reported by onSelect is used. The destination is appended without checking for an equal
        // existing entry.
        destinationBrowsingNetwork?.let { network ->
            SyncPathSelectorDialog(
                title = AppStrings.ui_select_target_path,
                root = network.network,
                separator = network.network.pathSeparator,
                onSelect = { destinationOldPath = it },
                onDismiss = { destinationBrowsingNetwork = null },
                onConfirm = { file ->
                    destinationsJson = Json.encodeToString(
                        destinations + StorageDestination(network.network, file.path.ifBlank { destinationOldPath }),
                    )
                    destinationBrowsingNetwork = null
                },
            )
        }

        // onSelect sets the path and closes the dialog. onConfirm only records the storage
        // reference, storing null when the chosen file has none.
        if (sourcePathSelectorVisible && sourcePathPickerDisk != null) {
            SyncPathSelectorDialog(
                title = AppStrings.ui_select_source_path,
                root = sourcePathPickerDisk,
                separator = selectedSourcePathText,
                onSelect = {
                    selectedSourcePathText = it
                    sourcePath = it
                    sourcePathSelectorVisible = false
                },
                onDismiss = { sourcePathSelectorVisible = false },
                onConfirm = { file -> sourceReferenceJson = file.storageReference?.let { Json.encodeToString(it) } },
            )
        }
        if (targetPathSelectorVisible && targetPathPickerDisk != null) {
            SyncPathSelectorDialog(
                title = AppStrings.ui_select_target_path,
                root = targetPathPickerDisk,
                separator = selectedTargetPathText,
                onSelect = {
                    selectedTargetPathText = it
                    targetPath = it
                    targetPathSelectorVisible = false
                },
                onDismiss = { targetPathSelectorVisible = false },
                onConfirm = { file -> targetReferenceJson = file.storageReference?.let { Json.encodeToString(it) } },
            )
        }
        // The dialog only edits the draft. Confirm commits it; dismiss discards it.
        if (showIgnoreFileSelection) {
            IgnoreFileSelectionDialog(
                available = availableIgnoreFileNames,
                selected = ignoreFileDraftNames,
                onSelectedChange = { ignoreFileDraftSelection = encodeIgnoreFileSelection(it) },
                onConfirm = {
                    ignoreFileSelection = ignoreFileDraftSelection
                    showIgnoreFileSelection = false
                },
                onDismiss = {
                    ignoreFileDraftSelection = ignoreFileSelection
                    showIgnoreFileSelection = false
                },
            )
        }
    }
}
