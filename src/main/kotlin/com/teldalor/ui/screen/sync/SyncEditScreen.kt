/*
 * Builds the form for creating, editing or taking over a sync task as a Compose screen route.
 * Content loads the task from SyncState, or a new template when there is none, and copies each
 * field into a MutableState keyed on taskId. It hands those states to ContentGrid, whose grid
 * items write user edits straight back into them. Side effects keep endpoint refs, ignore-file
 * choices, device names and the backup target in step with those states, while validation is
 * recomputed on every composition and gates the save button. Saving either navigates back, shows a
 * snackbar, or sets a pending task that opens a confirmation dialog; path pickers and the
 * ignore-file chooser are also dialogs driven by flag states.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.Local
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.service.network.StorageReference
import com.teldalor.ui.components.dialog.SyncPathSelectorDialog
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.menu.EditableExposedOutlinedDropdownMenu
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.StorageDestination
import com.teldalor.ui.state.main.SyncBidiConflictPolicy
import com.teldalor.ui.state.main.SyncConflictPolicy
import com.teldalor.ui.state.main.SyncEndpoint
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncMode
import com.teldalor.ui.state.main.SyncNotifyLevel
import com.teldalor.ui.state.main.SyncReverseTaskException
import com.teldalor.ui.state.main.SyncScheduleType
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import com.teldalor.ui.state.main.storageDestination
import com.teldalor.ui.state.main.syncDefinitionFingerprint
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Screen route for one sync task form. A null taskId, or an id that SyncState no longer knows,
 * opens the form on a new task template. takeOwnership switches the title, forces strict endpoint
 * validation and is forwarded to both save paths, createOrUpdateTask and saveDefinitionChange.
 */
class SyncEditScreen(
    private val taskId: Long? = null,
    /** True for the form that takes over a task owned by another device. */
    private val takeOwnership: Boolean = false,
) : AppScreenRoute {

    /**
     * Composes the whole editor in a fixed order: it reads dependencies, builds the form state,
     * starts the effects that keep that state consistent, and runs validation. It then draws the
     * scaffold, followed by whichever dialogs their state currently asks for.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        // Dependencies are resolved from the Koin container; the database is used only by the
        // device-name effect below.
        val syncState = koinInject<SyncState>()
        val deviceState = koinInject<DeviceState>()
        val networkState = koinInject<NetworkState>()
        val database = koinInject<TeldaLorDatabase>()
        // This scope is tied to the composition. The save, snackbar and dialog coroutines launched
        // from click handlers are cancelled when the screen leaves composition, for example after
        // navigator.pop().
        val coroutineScope = rememberCoroutineScope()

        // Reading revision and using it as a key fetches existingTask from SyncState again
        // whenever the revision changes. The saveable fields below are keyed only on taskId, so
        // such a refresh does not overwrite what the user has typed. It changes only existingTask
        // and initialTask, which validation and saving use.
        val revision = syncState.revision
        val snackbarHostState = remember { SnackbarHostState() }
        // This is null both when taskId is null and when getTask finds nothing, so an id whose
        // task is gone falls back to the template and to strict validation.
        val existingTask = remember(revision, taskId) { taskId?.let { syncState.getTask(it) } }
        val initialTask = remember(existingTask) { existingTask ?: syncState.newTaskTemplate() }
        // The endpoint list is recomputed on every composition. The source and target option lists
        // below filter it, so a change in available endpoints shows up on the next composition.
        val endpoints = syncState.availableEndpoints()

        // Every saveable field is keyed on taskId, so opening a different task starts from that
        // task's values. Within one task the fields survive configuration changes and process
        // recreation. Each field is a MutableState, since every grid helper takes MutableStates.
        val name = rememberSaveable(taskId) { mutableStateOf(initialTask.name) }
        val enabled = rememberSaveable(taskId) { mutableStateOf(initialTask.enabled) }
        // Switching the backup flag on for a new task also clears enabled, as onBackupChanged
        // does. The flag also decides whether the destinations section is shown.
        val backup = rememberSaveable(taskId) { mutableStateOf(initialTask.backup) }
        // Destinations are kept as JSON so that they survive saved instance state
        val destinationsJson = rememberSaveable(taskId) { mutableStateOf(Json.encodeToString(initialTask.destinations)) }
        // The list is decoded again only when the JSON text changes. Every destination edit in
        // this file writes a new JSON string instead of mutating the list, so both this value and
        // the prefill effect keyed on destinationsJson follow each change.
        val destinations = remember(destinationsJson.value) { Json.decodeFromString<List<StorageDestination>>(destinationsJson.value) }
        // Plain remember: this records whether the add-destination dropdown is open, and it is not
        // kept across recreation.
        val chooseDestinations = remember { mutableStateOf(false) }
        // Holds the network entry whose folders are being browsed. A non-null value shows the
        // destination path dialog; onDestinationFileSelected or dismissal sets it back to null.
        val browsingDestination = remember { mutableStateOf<NetworkEntry?>(null) }
        // Holds the folder last confirmed in the destination dialog, and it is read when a file is
        // confirmed. It starts empty and is not reset between browsing sessions. A file confirmed
        // without first confirming a folder therefore uses the empty string, or the previous
        // session's folder, as its base path.
        val selectedDestinationPath = remember { mutableStateOf("") }

        val sourceType = rememberSaveable(taskId) { mutableStateOf(initialTask.sourceType) }
        val sourceRef = rememberSaveable(taskId) { mutableStateOf(initialTask.sourceRef) }
        val sourcePath = rememberSaveable(taskId) { mutableStateOf(initialTask.sourcePath) }
        // The saved storage reference only applies while the saved endpoint is still selected
        val sourceReferenceJson = rememberSaveable(taskId, sourceType.value, sourceRef.value) {
            // This initializer runs again whenever sourceType or sourceRef changes, because both
            // are keys. Example: a task saved with device ref "a" and reference R starts with R.
            // Picking device "b" recreates the state as null because the takeIf fails. Going back
            // to "a" recreates it as R from initialTask, dropping any file picked in between.
            mutableStateOf(
                initialTask.sourceStorageReference
                    ?.takeIf { sourceType.value == initialTask.sourceType && sourceRef.value == initialTask.sourceRef }
                    ?.let { Json.encodeToString(it) },
            )
        }
        val targetType = rememberSaveable(taskId) { mutableStateOf(initialTask.targetType) }
        val targetRef = rememberSaveable(taskId) { mutableStateOf(initialTask.targetRef) }
        val targetPath = rememberSaveable(taskId) { mutableStateOf(initialTask.targetPath) }
        // The target reference follows the same rule as the source: it survives only while
        // targetType and targetRef equal the saved ones, and changing either recreates this state
        // from initialTask.
        val targetReferenceJson = rememberSaveable(taskId, targetType.value, targetRef.value) {
            mutableStateOf(
                initialTask.targetStorageReference
                    ?.takeIf { targetType.value == initialTask.targetType && targetRef.value == initialTask.targetRef }
                    ?.let { Json.encodeToString(it) },
            )
        }

        val includeSubdirectories = rememberSaveable(taskId) { mutableStateOf(initialTask.includeSubdirectories) }
        val includeEmptyDirectories = rememberSaveable(taskId) { mutableStateOf(initialTask.includeEmptyDirectories) }
        // The effect that refreshes ignore-file names is keyed on this flag. Turning it off goes
        // through contentUseIgnoreFilesChanged.
        val useIgnoreFiles = rememberSaveable(taskId) { mutableStateOf(initialTask.useIgnoreFiles) }
        // This is the committed selection, the one saved with the task.
        val ignoreFileSelection = rememberSaveable(taskId) {
            mutableStateOf(encodeIgnoreFileSelection(initialTask.ignoreFileNames))
        }
        // Working copy edited by the ignore-file dialog; both copies start equal. Confirming
        // copies the draft into the committed selection. Cancelling, switching ignore files off,
        // or opening the dialog copies the committed selection back into the draft, so a stale
        // draft is never shown.
        val ignoreFileDraftSelection = rememberSaveable(taskId) {
            mutableStateOf(encodeIgnoreFileSelection(initialTask.ignoreFileNames))
        }
        // Names offered in the ignore-file dialog. This uses plain remember keyed on taskId, so
        // after recreation it starts empty again. It is handed to refreshIgnoreFileNames together
        // with the other ignore-file states.
        val availableIgnoreFileNames = remember(taskId) { mutableStateOf<List<String>>(emptyList()) }
        // Unlike the list above, this flag is saveable. An open ignore-file dialog is therefore
        // shown again after recreation, with whatever availableIgnoreFileNames then holds, which
        // starts empty.
        val showIgnoreFileSelection = rememberSaveable(taskId) { mutableStateOf(false) }
        // These use plain remember and are seeded from initialTask, so an ordinary first
        // composition does not count as a source change.
        val previousSourceType = remember(taskId) { mutableStateOf<SyncEndpointType?>(initialTask.sourceType) }
        val previousSourceRef = remember(taskId) { mutableStateOf(initialTask.sourceRef) }
        val previousSourcePath = remember(taskId) { mutableStateOf(initialTask.sourcePath) }
        // The committed names, decoded on every composition. The grid shows these names and the
        // save receives them; draft edits reach them only when the dialog is confirmed.
        val ignoreFileNames = decodeIgnoreFileSelection(ignoreFileSelection.value)
        // The exclude and include filters are kept as raw text, exactly as typed, and handed to
        // saveSyncTask in that form.
        val filterRaw = rememberSaveable(taskId) { mutableStateOf(initialTask.filterRaw) }
        val includeRaw = rememberSaveable(taskId) { mutableStateOf(initialTask.includeRaw) }

        val conflictPolicy = rememberSaveable(taskId) { mutableStateOf(initialTask.conflictPolicy) }
        // Changing the mode through the grid also rewrites conflictPolicy via contentModeChanged.
        val mode = rememberSaveable(taskId) { mutableStateOf(initialTask.mode) }
        val bidiPolicy = rememberSaveable(taskId) { mutableStateOf(initialTask.bidiConflictPolicy) }
        // Enabling the recycle bin takes effect at once, while disabling waits for
        // SyncDisableRecycleDialog to confirm; see contentRecycleEnabledChanged.
        val recycleEnabled = rememberSaveable(taskId) { mutableStateOf(initialTask.recycleEnabled) }
        // Numbers are kept as text so the fields can hold empty or partial input.
        val retentionText = rememberSaveable(taskId) { mutableStateOf(initialTask.recycleRetentionDays.toString()) }
        // Kept as text like the retention days. validSyncProtectionSettings checks both strings
        // against the current mode and recycle flag.
        val deleteThresholdText = rememberSaveable(taskId) { mutableStateOf(initialTask.deleteThreshold.toString()) }
        val notifyLevel = rememberSaveable(taskId) { mutableStateOf(initialTask.notifyLevel) }
        // The trigger and constraint flags are plain booleans, written directly by
        // SyncTriggerSettings.
        val triggerOnDeviceConnect = rememberSaveable(taskId) { mutableStateOf(initialTask.triggerOnDeviceConnect) }
        val triggerOnNetworkAvailable = rememberSaveable(taskId) { mutableStateOf(initialTask.triggerOnNetworkAvailable) }
        val requireWifi = rememberSaveable(taskId) { mutableStateOf(initialTask.requireWifi) }
        val requireCharging = rememberSaveable(taskId) { mutableStateOf(initialTask.requireCharging) }
        // Plain remember: contentRecycleEnabledChanged sets this when the recycle switch is turned
        // off, and either button of the disable-recycle dialog clears it.
        val showDisableRecycle = remember { mutableStateOf(false) }
        // A non-null value shows SyncDefinitionChangeDialog. The state is passed into
        // saveSyncTask; confirming the dialog clears it and saves the held task through
        // saveDefinitionChange.
        val pendingDefinitionTask = remember { mutableStateOf<SyncTask?>(null) }
        val scheduleType = rememberSaveable(taskId) { mutableStateOf(initialTask.scheduleType) }
        // Edited as text and converted back to minutes of the day only when saving.
        val scheduleTimeText = rememberSaveable(taskId) { mutableStateOf(syncScheduleTimeText(initialTask.scheduleTimeMinutes)) }
        // The weekdays are held as one Int, which is passed to and returned from
        // SyncScheduleSettings and checked by syncScheduleInputError.
        val scheduleWeekdays = rememberSaveable(taskId) { mutableStateOf(initialTask.scheduleWeekdays) }
        val intervalMinutesText = rememberSaveable(taskId) {
            // A stored interval of zero or less shows as "15" instead. Example: intervalMinutes 0
            // gives "15", and 30 gives "30".
            mutableStateOf(initialTask.intervalMinutes.takeIf { it > 0L }?.toString() ?: "15")
        }
        // Retry count, timeout and parallelism are text like the other numbers.
        // validSyncExecutionSettings must accept them before saving, as noted below.
        val retryCountText = rememberSaveable(taskId) { mutableStateOf(initialTask.retryCount.toString()) }
        val timeoutSecondsText = rememberSaveable(taskId) { mutableStateOf(initialTask.timeoutSeconds.toString()) }
        val parallelismText = rememberSaveable(taskId) { mutableStateOf(initialTask.parallelism.toString()) }

        // A non-null value opens SyncReverseTaskDialog, which lists reverseTasks. saveTask sets
        // both states when createOrUpdateTask fails with SyncReverseTaskException. Choosing
        // bidirectional in that dialog only changes the mode; nothing is saved until the save
        // button is pressed again.
        val pendingReverseTask = remember { mutableStateOf<SyncTask?>(null) }
        val reverseTasks = remember { mutableStateOf<List<SyncTask>>(emptyList()) }
        // Whether the source path dialog is open. Only contentOpenSourcePathSelector sets it to
        // true, and only after its endpoint checks pass.
        val showSourcePathSelector = rememberSaveable(taskId) { mutableStateOf(false) }
        // The path at which the source dialog opens. It is seeded once from sourcePath and reset
        // to the current path each time the dialog opens.
        val selectedSourcePath = rememberSaveable(taskId) { mutableStateOf(sourcePath.value) }
        // These are the target counterparts of the two source selector states;
        // contentOpenTargetPathSelector sets them.
        val showTargetPathSelector = rememberSaveable(taskId) { mutableStateOf(false) }
        val selectedTargetPath = rememberSaveable(taskId) { mutableStateOf(targetPath.value) }
        // Device names read from the database for the ids this task uses, so an offline device can
        // still be labelled. The map starts empty and is handed to loadPersistedDeviceNames by the
        // effect below.
        val persistedDeviceNameById = remember { mutableStateOf<Map<String, String>>(emptyMap()) }

        // Entries on the right of + win, so a listed device's current name replaces the name
        // stored in the database for the same id.
        val deviceNameById = persistedDeviceNameById.value + deviceState.devices.associate { it.id to it.name }

        // Source endpoints must be readable and target endpoints writable. Example: an endpoint of
        // the selected type with canRead true and canWrite false appears only in sourceOptions.
        val sourceOptions = optionsFor(endpoints, sourceType.value, true)
        val targetOptions = optionsFor(endpoints, targetType.value, false)
        // The display lists put the saved endpoint at the front when it is no longer offered, so
        // the dropdown can still show the task's current ref and keep it selected.
        val sourceDisplayOptions = withSavedEndpoint(deviceNameById, sourceType.value, sourceOptions, sourceRef.value)
        val targetDisplayOptions = withSavedEndpoint(deviceNameById, targetType.value, targetOptions, targetRef.value)
        // This is the disk the path dialog browses. Local always gets a fresh Local(), so a local
        // endpoint is never blocked here. A device or network is found by ref among the connected
        // ones and is null when absent; contentOpenSourcePathSelector then shows the unavailable
        // message.
        val sourceSelectorDesk: DiskBase? = when (sourceType.value) {
            SyncEndpointType.Local -> Local()
            SyncEndpointType.Device -> deviceState.devices.firstOrNull { it.id == sourceRef.value }
            SyncEndpointType.Network -> networkState.networks.firstOrNull { it.protocolId == sourceRef.value }
        }
        // Same lookup for the target side, using targetType and targetRef.
        val targetSelectorDesk: DiskBase? = when (targetType.value) {
            SyncEndpointType.Local -> Local()
            SyncEndpointType.Device -> deviceState.devices.firstOrNull { it.id == targetRef.value }
            SyncEndpointType.Network -> networkState.networks.firstOrNull { it.protocolId == targetRef.value }
        }

        // Device ids used by this task, so their names can be shown while disconnected
        val taskDeviceIds = buildSet {
            // Blank refs are left out so that no empty id is looked up. When source and target
            // name the same device, the set holds that id once.
            if (sourceType.value == SyncEndpointType.Device && sourceRef.value.isNotBlank()) add(sourceRef.value)
            if (targetType.value == SyncEndpointType.Device && targetRef.value.isNotBlank()) add(targetRef.value)
        }
        // The effect is keyed on the set itself, which compares by contents. The lookup therefore
        // runs again only when the ids actually change, not on every composition that builds an
        // equal set.
        LaunchedEffect(taskDeviceIds) {
            loadPersistedDeviceNames(taskDeviceIds, persistedDeviceNameById, database)
        }
        // Restarts whenever the source type or its filtered options change. It hands syncSourceRef
        // the current option list, existingTask and both source states.
        LaunchedEffect(sourceType.value, sourceOptions) {
            syncSourceRef(sourceOptions, existingTask, sourceType, sourceRef)
        }
        // Target counterpart, using the writable target options.
        LaunchedEffect(targetType.value, targetOptions) {
            syncTargetRef(targetOptions, existingTask, targetType, targetRef)
        }
        // Restarts whenever any of the four source values changes. The previous source states are
        // passed in alongside the current ones so the called code can compare them.
        // ignoreFileNames here is the committed list from this composition.
        LaunchedEffect(sourceType.value, sourceRef.value, sourcePath.value, useIgnoreFiles.value) {
            refreshIgnoreFileNames(
                ignoreFileNames, syncState, previousSourceType, previousSourceRef, previousSourcePath,
                sourceType, sourceRef, sourcePath, ignoreFileSelection, ignoreFileDraftSelection,
                availableIgnoreFileNames, showIgnoreFileSelection, useIgnoreFiles, sourceReferenceJson,
            )
        }
        // Keyed on destinationsJson, so removing the first destination retargets to the new first
        // one.
        LaunchedEffect(backup.value, destinationsJson.value) {
            prefillTargetFromBackup(destinations, backup, targetType, targetRef, targetPath, targetReferenceJson)
        }

        // New tasks and tasks being taken over get strict endpoint checks; an existing task opened
        // without takeOwnership is checked leniently.
        val strictEndpointValidation = existingTask == null || takeOwnership
        // Returns null when the task fields pass, otherwise the message to show. It is recomputed
        // on every composition and shown with the name field. The save click checks the value
        // captured in the latest composition instead of calling validateTask again.
        val validationError = syncState.validateTask(
            name = name.value,
            sourceType = sourceType.value,
            sourceRef = sourceRef.value,
            sourcePath = sourcePath.value,
            targetType = targetType.value,
            targetRef = targetRef.value,
            targetPath = targetPath.value,
            strictEndpointValidation = strictEndpointValidation,
        )
        // The save converts retry count, timeout and parallelism with toInt, which throws on
        // non-numeric text, so saving relies on this check rejecting such text.
        val executionSettingsValid = validSyncExecutionSettings(retryCountText.value, timeoutSecondsText.value, parallelismText.value)
        // Retention days and delete threshold are checked with the current mode and recycle flag
        // as inputs, so the result follows a mode or recycle change as well as text edits.
        val protectionSettingsValid = validSyncProtectionSettings(
            retention = retentionText.value,
            threshold = deleteThresholdText.value,
            mode = mode.value,
            recycle = recycleEnabled.value,
        )
        // Null when the schedule type, time text and weekday value fit together; any non-null
        // message blocks saving.
        val scheduleInputError = syncScheduleInputError(
            type = scheduleType.value,
            time = scheduleTimeText.value,
            weekdays = scheduleWeekdays.value,
        )

        // The top bar, the snackbar host and the save button live in the scaffold. The form itself
        // is the content lambda, which receives the scaffold's inner padding.
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { topBarTitle(existingTask) },
                    navigationIcon = { topBarNavigationIcon(navigator) },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState, Modifier.testTag("sync-edit-snackbar")) },
            floatingActionButton = {
                ExtendedFloatingActionButton(
                    text = { Text(AppStrings.ui_save) },
                    icon = { Icon(Icons.Default.Save, null) },
                    modifier = Modifier.testTag("sync-save"),
                    onClick = {
                        coroutineScope.launch {
                            // An invalid form is not saved; the snackbar tells which check failed.
                            if (validationError != null || !executionSettingsValid || !protectionSettingsValid ||
                                scheduleInputError != null
                            ) {
                                // Gets every check result plus the retention text. Returning right
                                // after it keeps saveSyncTask from running on invalid input.
                                showValidationError(snackbarHostState, validationError, scheduleInputError, executionSettingsValid, retentionText)
                                return@launch
                            }
                            // Gets every field state plus this screen, the navigator and the
                            // pending states. When it leaves pendingDefinitionTask or
                            // pendingReverseTask non-null, the matching dialog below is composed.
                            saveSyncTask(
                                destinations, snackbarHostState, initialTask, ignoreFileNames, existingTask,
                                intervalMinutesText, backup, name, enabled, sourceType, sourceRef, sourcePath,
                                sourceReferenceJson, targetType, targetRef, targetPath, targetReferenceJson,
                                includeSubdirectories, includeEmptyDirectories, useIgnoreFiles, filterRaw,
                                conflictPolicy, mode, bidiPolicy, recycleEnabled, retentionText, deleteThresholdText,
                                includeRaw, notifyLevel, triggerOnDeviceConnect, triggerOnNetworkAvailable, requireWifi,
                                requireCharging, scheduleType, scheduleTimeText, scheduleWeekdays, retryCountText,
                                timeoutSecondsText, parallelismText, pendingDefinitionTask, syncState,
                                this@SyncEditScreen, navigator, pendingReverseTask, reverseTasks,
                            )
                        }
                    },
                )
            },
        ) { paddingValues ->
            ContentGrid(
                name = name,
                validationError = validationError,
                sourceType = sourceType,
                sourcePath = sourcePath,
                sourceReferenceJson = sourceReferenceJson,
                sourceRef = sourceRef,
                coroutineScope = coroutineScope,
                sourceSelectorDesk = sourceSelectorDesk,
                selectedSourcePath = selectedSourcePath,
                showSourcePathSelector = showSourcePathSelector,
                sourceDisplayOptions = sourceDisplayOptions,
                deviceNameById = deviceNameById,
                sourceOptions = sourceOptions,
                targetType = targetType,
                targetPath = targetPath,
                targetReferenceJson = targetReferenceJson,
                targetRef = targetRef,
                targetSelectorDesk = targetSelectorDesk,
                selectedTargetPath = selectedTargetPath,
                showTargetPathSelector = showTargetPathSelector,
                targetDisplayOptions = targetDisplayOptions,
                targetOptions = targetOptions,
                backup = backup,
                editingTask = existingTask,
                enabled = enabled,
                template = initialTask,
                destinations = destinations,
                networkState = networkState,
                destinationsJson = destinationsJson,
                mode = mode,
                bidiPolicy = bidiPolicy,
                recycleEnabled = recycleEnabled,
                retentionText = retentionText,
                deleteThresholdText = deleteThresholdText,
                conflictPolicy = conflictPolicy,
                includeSubdirectories = includeSubdirectories,
                includeEmptyDirectories = includeEmptyDirectories,
                useIgnoreFiles = useIgnoreFiles,
                ignoreFileNames = ignoreFileNames,
                availableIgnoreFileNames = availableIgnoreFileNames,
                ignoreFileDraftSelection = ignoreFileDraftSelection,
                ignoreFileSelection = ignoreFileSelection,
                showIgnoreFileSelection = showIgnoreFileSelection,
                includeRaw = includeRaw,
                filterRaw = filterRaw,
                retryCountText = retryCountText,
                timeoutSecondsText = timeoutSecondsText,
                parallelismText = parallelismText,
                notifyLevel = notifyLevel,
                scheduleType = scheduleType,
                intervalMinutesText = intervalMinutesText,
                scheduleTimeText = scheduleTimeText,
                scheduleWeekdays = scheduleWeekdays,
                triggerOnDeviceConnect = triggerOnDeviceConnect,
                triggerOnNetworkAvailable = triggerOnNetworkAvailable,
                requireWifi = requireWifi,
                requireCharging = requireCharging,
                snackbarHostState = snackbarHostState,
                chooseDestinations = chooseDestinations,
                browsingDestination = browsingDestination,
                showDisableRecycle = showDisableRecycle,
                paddingValues = paddingValues,
            )
        }

        // The three callbacks save the task with its reverse tasks confirmed, close the dialog, or
        // switch this task to bidirectional instead.
        pendingReverseTask.value?.let { pending ->
            SyncReverseTaskDialog(
                existingTasks = reverseTasks.value,
                onCreate = {
                    pendingReverseTask.value = null
                    coroutineScope.launch {
                        // pendingReverseTask was cleared before this launch, so the dialog closes
                        // at once. The held task and the same pending states are passed on to the
                        // save.
                        saveReverseTaskWithFlag(
                            pending, syncState, this@SyncEditScreen, navigator, snackbarHostState,
                            pendingReverseTask, reverseTasks,
                        )
                    }
                },
                onDismiss = { pendingReverseTask.value = null },
                onSwitchToBidirectional = {
                    pendingReverseTask.value = null
                    mode.value = SyncMode.Bidirectional
                },
            )
        }

        // Confirming first clears the pending task, then saves it through saveDefinitionChange
        // with takeOwnership; a returned error string is shown with showSnackbar and keeps the
        // form open. Dismissing discards the pending task and leaves every field as it was.
        pendingDefinitionTask.value?.let { pending ->
            SyncDefinitionChangeDialog(
                onConfirm = {
                    pendingDefinitionTask.value = null
                    coroutineScope.launch {
                        // A successful save leaves the screen.
                        val error = syncState.saveDefinitionChange(pending, takeOwnership)
                        if (error != null) snackbarHostState.showSnackbar(error) else navigator.pop()
                    }
                },
                onDismiss = { pendingDefinitionTask.value = null },
            )
        }
        // Dismissing only hides the dialog. recycleEnabled is still true, because
        // contentRecycleEnabledChanged never writes false on its own.
        if (showDisableRecycle.value) {
            // Only disabling the recycle bin goes through this confirmation; enabling it is
            // applied directly.
            SyncDisableRecycleDialog(
                onConfirm = {
                    recycleEnabled.value = false
                    showDisableRecycle.value = false
                },
                onDismiss = { showDisableRecycle.value = false },
            )
        }

        // The picked folder is the destination's base path; the confirmed file adds its storage
        // reference.
        browsingDestination.value?.let { entry ->
            SyncPathSelectorDialog(
                title = AppStrings.ui_select_target_path,
                deskType = entry.network,
                selectedPath = entry.network.pathSeparator,
                onConfirm = { onDestinationPathChanged(selectedDestinationPath, it) },
                onDismiss = { browsingDestination.value = null },
                onConfirmFile = { file ->
                    onDestinationFileSelected(entry, destinations, selectedDestinationPath, destinationsJson, browsingDestination, file)
                },
            )
        }
        // Both conditions must hold. If the desk turns null while the flag is true, for example
        // because a device disconnects, the dialog vanishes but showSourcePathSelector stays true.
        // The dialog then reappears once the desk is found again.
        if (showSourcePathSelector.value && sourceSelectorDesk != null) {
            // Confirming a folder sets both path states and closes the dialog. Confirming a file
            // only stores its storage reference as JSON and leaves the path and the dialog as they
            // are.
            SyncPathSelectorDialog(
                title = AppStrings.ui_select_source_path,
                deskType = sourceSelectorDesk,
                selectedPath = selectedSourcePath.value,
                onConfirm = { onSourcePathSelected(selectedSourcePath, sourcePath, showSourcePathSelector, it) },
                onDismiss = { showSourcePathSelector.value = false },
                onConfirmFile = { onSourceFileSelected(sourceReferenceJson, it) },
            )
        }
        // Target path dialog, with the same rules as the source one.
        if (showTargetPathSelector.value && targetSelectorDesk != null) {
            SyncPathSelectorDialog(
                title = AppStrings.ui_select_target_path,
                deskType = targetSelectorDesk,
                selectedPath = selectedTargetPath.value,
                onConfirm = { onTargetPathSelected(selectedTargetPath, targetPath, showTargetPathSelector, it) },
                onDismiss = { showTargetPathSelector.value = false },
                onConfirmFile = { onTargetFileSelected(targetReferenceJson, it) },
            )
        }
        // The dialog works only on the draft: each toggle re-encodes the draft, confirm commits
        // it, and dismiss restores the draft from the committed selection.
        if (showIgnoreFileSelection.value) {
            IgnoreFileSelectionDialog(
                available = availableIgnoreFileNames.value,
                selected = decodeIgnoreFileSelection(ignoreFileDraftSelection.value),
                onSelectedChange = { onIgnoreFileDraftChanged(ignoreFileDraftSelection, it) },
                onConfirm = { onIgnoreFileDraftConfirmed(ignoreFileDraftSelection, ignoreFileSelection, showIgnoreFileSelection) },
                onDismiss = { onIgnoreFileDraftCancelled(ignoreFileSelection, ignoreFileDraftSelection, showIgnoreFileSelection) },
            )
        }
    }


    /**
     * Opens the source path dialog after two checks, in order. A non-local type with a blank ref
     * asks for an endpoint first. Otherwise a null desk reports that the endpoint is unavailable.
     * Snackbars go through coroutineScope.launch because this plain function is called from click
     * handlers.
     */
    private fun contentOpenSourcePathSelector(
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase?,
        sourceType: MutableState<SyncEndpointType>,
        sourceRef: MutableState<String>,
        snackbarHostState: SnackbarHostState,
        sourcePath: MutableState<String>,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>
    ) {
        if (sourceType.value != SyncEndpointType.Local && sourceRef.value.isBlank()) {
            coroutineScope.launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_please_select_source_endpoint_first)
            }
            return
        }
        val desk = sourceSelectorDesk
        if (desk == null) {
            coroutineScope.launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_source_endpoint_unavailable_path_cannot_selected)
            }
            return
        }
        // A blank path starts the dialog at the desk's root separator. Example: an empty
        // sourcePath on Local opens at Local().pathSeparator.
        val currentPath = sourcePath.value.ifBlank { desk.pathSeparator }
        selectedSourcePath.value = (currentPath)
        showSourcePathSelector.value = (true)
    }

    /**
     * Target twin of contentOpenSourcePathSelector, using the target messages and states.
     */
    private fun contentOpenTargetPathSelector(
        coroutineScope: CoroutineScope,
        targetSelectorDesk: DiskBase?,
        targetType: MutableState<SyncEndpointType>,
        targetRef: MutableState<String>,
        snackbarHostState: SnackbarHostState,
        targetPath: MutableState<String>,
        selectedTargetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>
    ) {
        if (targetType.value != SyncEndpointType.Local && targetRef.value.isBlank()) {
            coroutineScope.launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_please_select_target_endpoint_first)
            }
            return
        }
        val desk = targetSelectorDesk
        if (desk == null) {
            coroutineScope.launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_target_endpoint_unavailable_path_cannot_selected)
            }
            return
        }
        val currentPath = targetPath.value.ifBlank { desk.pathSeparator }
        selectedTargetPath.value = (currentPath)
        showTargetPathSelector.value = (true)
    }

    /**
     * Saves through createOrUpdateTask and turns its Result into one of three outcomes. Success
     * pops the screen. A SyncReverseTaskException stores the task and the tasks it carries, which
     * opens SyncReverseTaskDialog. Any other failure shows its message, or the generic save-failed
     * text when there is none. confirmReverseTasks and takeOwnership are forwarded unchanged.
     */
    internal suspend fun saveTask(
        syncState: SyncState,
        navigator: AppNavigator,
        snackbarHostState: SnackbarHostState,
        pendingReverseTask: MutableState<SyncTask?>,
        reverseTasks: MutableState<List<SyncTask>>,
        task: SyncTask,
        confirmReverseTasks: Boolean = false
    ) {
// 调用 SyncState 的 createOrUpdateTask 方法保存同步任务
        val result = syncState.createOrUpdateTask(task, confirmReverseTasks, takeOwnership)
// 根据保存结果反馈用户，并决定导航行为
        when {
            result.isSuccess -> navigator.pop()
            // The exception is checked by type before the cast below, so the cast cannot fail
            // here.
            result.exceptionOrNull() is SyncReverseTaskException -> {
                pendingReverseTask.value = task
                reverseTasks.value =
                    (result.exceptionOrNull() as SyncReverseTaskException).tasks
            }

            else -> snackbarHostState.showLatestSnackbar(
                result.exceptionOrNull()?.message ?: AppStrings.ui_save_failed
            )
        }
    }

    /**
     * takeOwnership is checked first, so a takeover shows its own title even though an existing
     * task is being edited. Otherwise a null editingTask means a new task.
     */
    @Composable
    private fun topBarTitle(editingTask: SyncTask?) {
        Text(
            if (takeOwnership) AppStrings.sync_take_ownership
            else if (editingTask == null) AppStrings.ui_add_sync
            else AppStrings.ui_edit_sync
        )
    }

    /**
     * Back pops without saving, so unsaved edits are dropped.
     */
    @Composable
    private fun topBarNavigationIcon(navigator: AppNavigator) {
        IconButton(
            onClick = { navigator.pop() },
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
        )
    }

    // Spans all but one column of the grid, but never less than one.
    private fun spanForItem(itemScope: LazyGridItemSpanScope): GridItemSpan = if (itemScope.maxLineSpan > 1) {
        // Example: on a 3-column line this spans 2 cells; with 1 column the else branch keeps the
        // span at 1 instead of 0.
        GridItemSpan(itemScope.maxLineSpan - 1)
    } else {
        GridItemSpan(1)
    }

    /**
     * Changing the path drops the stored source reference, so a reference picked under the old
     * path is not saved with the new one.
     */
    private fun onSourcePicked(sourcePath: MutableState<String>, sourceReferenceJson: MutableState<String?>, value: String) {
        sourcePath.value = value
        sourceReferenceJson.value = null
    }

    /**
     * Dropdown of endpoint types. The selected label is mapped back to a type by comparing
     * labelForType strings; a label that matches no type leaves sourceType unchanged.
     */
    @Composable
    private fun EndpointTypeItem(sourceType: MutableState<SyncEndpointType>, itemScope: LazyGridItemScope) {
        Box(
            modifier = Modifier.fillMaxWidth(),
        ) {
            EditableExposedOutlinedDropdownMenu(
                ui = StringListUiState(SyncEndpointType.entries.map { type -> labelForType(type) }),
                value = labelForType(sourceType.value),
                onValueChange = remember(sourceType) {
                    { selected: String ->
                        SyncEndpointType.entries.firstOrNull { type -> labelForType(type) == selected }?.let { type -> sourceType.value = type }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
                label = { Text(AppStrings.ui_source) },
            )
        }
    }

    /**
     * Maps the chosen label back to an endpoint ref. The first endpoint with that label wins, and
     * a label with no match sets the ref to an empty string.
     */
    private fun onSourceRefSelected(sourceDisplayOptions: List<SyncEndpoint>, sourceRef: MutableState<String>, value: String) {
        sourceRef.value = sourceDisplayOptions.firstOrNull { endpoint -> endpoint.label == value }?.ref.orEmpty()
    }

    /**
     * Local sources edit the path directly. Other types pick an endpoint from a read-only
     * dropdown, and syncEditItems adds their path field as a separate grid item.
     */
    @Composable
    private fun LazyGridItemScope.sourceEditorItem(
        sourcePath: MutableState<String>,
        sourceReferenceJson: MutableState<String?>,
        sourceType: MutableState<SyncEndpointType>,
        sourceRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase?,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        sourceDisplayOptions: List<SyncEndpoint>,
        snackbarHostState: SnackbarHostState,
        deviceNameById: Map<String, String>,
    )
    {

        Box(modifier = Modifier.fillMaxWidth()) {

            // Swap the widget based on the selected source type:
            //   - Local: a path text field that opens the source path selector.
            //   - Otherwise: a dropdown listing the resolved endpoints.
            if (sourceType.value == SyncEndpointType.Local)
            {

                // The lambdas are remembered against the states they capture, so recompositions
                // pass the same instances unless one of those keys changes.
                SyncPathTextField(
                    value = sourcePath.value,
                    onValueChange = remember(sourcePath, sourceReferenceJson) {
                        { item -> onSourceItemPathPicked(sourcePath, sourceReferenceJson, item) }
                    },
                    label = AppStrings.ui_source_path,
                    confirmText = AppStrings.ui_select_source_path,
                    onConfirm = remember(
                        sourceType,
                        sourceRef,
                        coroutineScope,
                        sourceSelectorDesk,
                        selectedSourcePath,
                        sourcePath,
                        showSourcePathSelector
                    ) {
                        {
                            contentOpenSourcePathSelector(
                                coroutineScope,
                                sourceSelectorDesk,
                                sourceType,
                                sourceRef,
                                snackbarHostState,
                                sourcePath,
                                selectedSourcePath,
                                showSourcePathSelector
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )

            }
            else
            {

                // Both the options and the shown value come from sourceDisplayOptions, which
                // already includes a saved endpoint that is no longer offered.
                val sourceSelectionOptions = StringListUiState(items = sourceDisplayOptions.map { it.label })
                // Example: on Device type, a ref that matches no option shows savedEndpointLabel
                // for that ref, and a blank ref shows an empty value.
                val sourceSelectionValue =
                    selectedRefLabel(deviceNameById, sourceType.value, sourceRef.value, sourceDisplayOptions)

                // The dropdown is read-only, so the value can change only by picking one of the
                // listed labels.
                EditableExposedOutlinedDropdownMenu(
                    ui = sourceSelectionOptions,
                    value = sourceSelectionValue,
                    onValueChange = remember(sourceRef, sourceDisplayOptions) {
                        { selected: String -> onSourceRefSelected(sourceDisplayOptions, sourceRef, selected) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true
                )

            }

        }

    }

    // Items span the full row width.

    private fun sourceItemSpan(scope: LazyGridItemSpanScope): GridItemSpan =
        GridItemSpan(scope.maxLineSpan)


    private fun sourcePathItemSpan(scope: LazyGridItemSpanScope): GridItemSpan =
        GridItemSpan(scope.maxLineSpan)


    /**
     * Every keystroke in the source path field lands here and clears sourceReferenceJson, the same
     * way onSourcePicked does.
     */
    private fun onSourceItemPathPicked(
        sourcePath: MutableState<String>,
        sourceReferenceJson: MutableState<String?>,
        item: String,
    )
    {
        sourcePath.value = item
        sourceReferenceJson.value = null
    }

    /**
     * Path field for non-local sources only, shown below the endpoint dropdown. It reuses
     * contentOpenSourcePathSelector, so it refuses to open while the ref is blank or the device or
     * network cannot be found.
     */
    @Composable
    private fun LazyGridItemScope.sourcePathItem(
        sourcePath: MutableState<String>,
        sourceReferenceJson: MutableState<String?>,
        sourceType: MutableState<SyncEndpointType>,
        sourceRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase?,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        snackbarHostState: SnackbarHostState,
    )
    {

        SyncPathTextField(
            value = sourcePath.value,
            onValueChange = remember(sourcePath, sourceReferenceJson) {
                { item -> onSourceItemPathPicked(sourcePath, sourceReferenceJson, item) }
            },
            label = AppStrings.ui_source_path,
            confirmText = AppStrings.ui_select_source_path,
            onConfirm = remember(
                sourceType,
                sourceRef,
                coroutineScope,
                sourceSelectorDesk,
                selectedSourcePath,
                sourcePath,
                showSourcePathSelector
            ) {
                {
                    contentOpenSourcePathSelector(
                        coroutineScope,
                        sourceSelectorDesk,
                        sourceType,
                        sourceRef,
                        snackbarHostState,
                        sourcePath,
                        selectedSourcePath,
                        showSourcePathSelector
                    )
                }
            },
            modifier = Modifier.fillMaxWidth()
        )

    }

    private fun targetItemSpan(scope: LazyGridItemSpanScope): GridItemSpan =
        GridItemSpan(scope.maxLineSpan)


    /**
     * Maps a label back to an endpoint type; a label that matches none keeps the current type.
     */
    private fun onTargetLabelPicked(
        targetType: MutableState<SyncEndpointType>,
        selected: String,
    )
    {
        val next = SyncEndpointType.entries.firstOrNull { labelForType(it) == selected } ?: targetType.value
        targetType.value = next
    }

    /**
     * Target type dropdown. Its remembered callback is keyed on the targetType state, so it stays
     * the same instance across recompositions.
     */
    @Composable
    private fun LazyGridItemScope.targetTypeDropdown(targetType: MutableState<SyncEndpointType>) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            val list = SyncEndpointType.entries.map { labelForType(it) }
            val state = StringListUiState(list)
            val onLabelPicked: (String) -> Unit = remember(targetType) { { selected: String -> onTargetLabelPicked(targetType, selected)

            } }
            EditableExposedOutlinedDropdownMenu(
                state,
                labelForType(targetType.value),
                onLabelPicked,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(AppStrings.ui_target) },
            )
        }
    }

    // Spans all columns but one, and never less than one column.
    private fun LazyGridItemSpanScope.allButOneColumnSpan(): GridItemSpan {
        // Example: maxLineSpan 4 gives 3, and maxLineSpan 1 gives max(1, 0) = 1.
        return GridItemSpan(max(1, maxLineSpan - 1))
    }

    /**
     * Typing in the target path clears the saved target reference, as on the source side.
     */
    private fun onTargetItemPathPicked(
        targetPath: MutableState<String>,
        targetReferenceJson: MutableState<String?>,
        item: String
    ) {
        targetPath.value = item
        targetReferenceJson.value = null
    }

    /**
     * The first endpoint whose label equals the pick supplies the ref; no match clears the ref to
     * an empty string.
     */
    private fun onTargetRefSelected(targetDisplayOptions: List<SyncEndpoint>, targetRef: MutableState<String>, selected: String) {
        val endpoint = targetDisplayOptions.firstOrNull { it.label == selected }
        targetRef.value = endpoint?.ref ?: ""
    }

    /**
     * Target counterpart of sourceEditorItem. Local edits the path and offers a dialog button,
     * while other types choose from a read-only dropdown of targetDisplayOptions. Its lambdas are
     * created on each recomposition rather than remembered.
     */
    @Composable
    private fun TargetSelectionItem(
        targetPath: MutableState<String>,
        targetReferenceJson: MutableState<String?>,
        targetType: MutableState<SyncEndpointType>,
        targetRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        targetSelectorDesk: DiskBase?,
        selectedTargetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>,
        targetDisplayOptions: List<SyncEndpoint>,
        snackbarHostState: SnackbarHostState,
        deviceNameById: Map<String, String>,
        scope: LazyGridItemScope,
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            if (targetType.value == SyncEndpointType.Local) {
                SyncPathTextField(
                    value = targetPath.value,
                    onValueChange = { value ->
                        onTargetPathPickedCompact(
                            targetPath = targetPath,
                            targetReferenceJson = targetReferenceJson,
                            item = value,
                        )
                    },
                    label = AppStrings.ui_target_path,
                    confirmText = AppStrings.ui_select_target_path,
                    onConfirm = {
                        contentOpenTargetPathSelector(
                            coroutineScope = coroutineScope,
                            targetSelectorDesk = targetSelectorDesk,
                            targetType = targetType,
                            targetRef = targetRef,
                            snackbarHostState = snackbarHostState,
                            targetPath = targetPath,
                            selectedTargetPath = selectedTargetPath,
                            showTargetPathSelector = showTargetPathSelector,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // The labels come from targetDisplayOptions, so a saved but currently unavailable
                // target still appears first in the list.
                val targetDisplayOptionStateList = StringListUiState(targetDisplayOptions.map { it.label })
                EditableExposedOutlinedDropdownMenu(
                    ui = targetDisplayOptionStateList,
                    value = selectedRefLabel(
                        deviceNameById = deviceNameById,
                        type = targetType.value,
                        ref = targetRef.value,
                        options = targetDisplayOptions,
                    ),
                    onValueChange = { selected ->
                        onTargetRefSelected(
                            targetDisplayOptions = targetDisplayOptions,
                            targetRef = targetRef,
                            selected = selected,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text(AppStrings.ui_target) },
                )
            }
        }
    }

    private fun fullWidthSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    private fun fullWidthSpanAlt(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    /**
     * Clears the target reference whenever the path text changes; both target path fields call it.
     */
    private fun onTargetPathPickedCompact(
        targetPath: MutableState<String>,
        targetReferenceJson: MutableState<String?>,
        item: String,
    ) {
        targetPath.value = item
        targetReferenceJson.value = null
    }

    /**
     * Path field for non-local targets, added after the target dropdown. Like the source version,
     * it goes through the checks in contentOpenTargetPathSelector.
     */
    @Composable
    private fun TargetPathField(
        targetPath: MutableState<String>,
        targetReferenceJson: MutableState<String?>,
        targetType: MutableState<SyncEndpointType>,
        targetRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        targetSelectorDesk: DiskBase?,
        selectedTargetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>,
        snackbarHostState: SnackbarHostState,
        scope: LazyGridItemScope,
    ) {
        SyncPathTextField(
            value = targetPath.value,
            onValueChange = { value ->
                onTargetPathPickedCompact(
                    targetPath = targetPath,
                    targetReferenceJson = targetReferenceJson,
                    item = value,
                )
            },
            label = AppStrings.ui_target_path,
            confirmText = AppStrings.ui_select_target_path,
            onConfirm = {
                contentOpenTargetPathSelector(
                    coroutineScope = coroutineScope,
                    targetSelectorDesk = targetSelectorDesk,
                    targetType = targetType,
                    targetRef = targetRef,
                    snackbarHostState = snackbarHostState,
                    targetPath = targetPath,
                    selectedTargetPath = selectedTargetPath,
                    showTargetPathSelector = showTargetPathSelector,
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    private fun fullWidthSpanThird(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    /**
     * Only the switch-on case touches enabled. An existing task toggled to backup keeps its
     * enabled value, and turning backup off never changes enabled.
     */
    private fun onBackupChanged(
        editingTask: SyncTask?,
        backup: MutableState<Boolean>,
        enabled: MutableState<Boolean>,
        it: Boolean,
    ) {
        backup.value = it
        // A new task switched to backup mode starts out disabled
        if (it && editingTask == null) {
            enabled.value = false
        }
    }

    /**
     * Switch for the backup flag. Each change goes through onBackupChanged, so the enabled rule
     * for new tasks applies.
     */
    @Composable
    private fun LazyGridItemScope.BackupSwitchItem(
        backupDelegate: MutableState<Boolean>,
        editingTask: SyncTask?,
        enabledDelegate: MutableState<Boolean>,
    ) {
        SyncSwitchRow(
            AppStrings.ui_storage_backup,
            backupDelegate.value,
            { checked: Boolean -> onBackupChanged(editingTask, backupDelegate, enabledDelegate, checked) },
            supportingText = AppStrings.ui_storage_keep_history,
        )
    }

    // Makes the item fill the whole grid row.
    private fun LazyGridItemSpanScope.fullLineSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

    /**
     * Finds the destination's network entry by id among the known entries. When none matches, the
     * missing-disk text is shown instead of a name.
     */
    @Composable
    private fun DestinationNetworkName(networkState: NetworkState, destination: StorageDestination) {
        val entry = networkState.entries.firstOrNull { it.id == destination.networkEntryId }
        Text(entry?.network?.name ?: AppStrings.ui_target_network_disk_does_not_exist)
    }

    @Composable
    private fun DestinationPath(destination: StorageDestination) {
        Text(destination.path)
    }

    // Moves the destination to the front of the list.
    private fun moveDestinationToTop(
        destination: StorageDestination,
        destinations: List<StorageDestination>,
        destinationsJsonDelegate: MutableState<String>,
    ) {
        // minus removes the first element equal to destination, so the list keeps its size.
        // Example: moving C in [A, B, C] gives [C, A, B], and moving A leaves [A, B, C].
        destinationsJsonDelegate.value = Json.encodeToString(listOf(destination) + (destinations - destination))
    }

    private fun removeDestination(
        destinations: List<StorageDestination>,
        destination: StorageDestination,
        destinationsJsonDelegate: MutableState<String>,
    ) {
        // Removes the first equal element; example: removing A from [A, B] gives [B]. Writing the
        // JSON is what updates the list, since destinations is decoded from it.
        destinationsJsonDelegate.value = Json.encodeToString(destinations - destination)
    }

    /**
     * Each destination row gets move-to-top and remove buttons, and both act on the list from this
     * composition.
     */
    @Composable
    private fun DestinationActions(
        destinationsJsonDelegate: MutableState<String>,
        destination: StorageDestination,
        destinations: List<StorageDestination>,
    ) {
        Column {
            TextButton(onClick = { moveDestinationToTop(destination, destinations, destinationsJsonDelegate) }) {
                Text(AppStrings.ui_move_to_top)
            }
            TextButton(onClick = { removeDestination(destinations, destination, destinationsJsonDelegate) }) {
                Text(AppStrings.ui_remove)
            }
        }
    }

    @Composable
    private fun NetworkEntryName(entry: NetworkEntry) {
        Text(entry.network.name)
    }

    // Starts browsing the chosen network entry and closes the destination chooser.
    private fun browseNetworkEntry(
        entry: NetworkEntry,
        browsingDestinationDelegate: MutableState<NetworkEntry?>,
        chooseDestinationsDelegate: MutableState<Boolean>,
    ) {
        // Setting the entry opens the destination path dialog, and the dropdown is closed in the
        // same step.
        browsingDestinationDelegate.value = entry
        chooseDestinationsDelegate.value = false
    }

    /** Adds the items of the edit form to the grid. */
    private fun LazyGridScope.syncEditItems(
        sourceOptions: List<SyncEndpoint>,
        targetOptions: List<SyncEndpoint>,
        template: SyncTask,
        name: MutableState<String>,
        validationError: String?,
        sourceType: MutableState<SyncEndpointType>,
        sourcePath: MutableState<String>,
        sourceReferenceJson: MutableState<String?>,
        sourceRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase?,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        sourceDisplayOptions: List<SyncEndpoint>,
        snackbarHostState: SnackbarHostState,
        deviceNameById: Map<String, String>,
        targetType: MutableState<SyncEndpointType>,
        targetPath: MutableState<String>,
        targetReferenceJson: MutableState<String?>,
        targetRef: MutableState<String>,
        targetSelectorDesk: DiskBase?,
        selectedTargetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>,
        targetDisplayOptions: List<SyncEndpoint>,
        backup: MutableState<Boolean>,
        editingTask: SyncTask?,
        enabled: MutableState<Boolean>,
        destinations: List<StorageDestination>,
        networkState: NetworkState,
        destinationsJson: MutableState<String>,
        chooseDestinations: MutableState<Boolean>,
        browsingDestination: MutableState<NetworkEntry?>,
        mode: MutableState<SyncMode>,
        bidiPolicy: MutableState<SyncBidiConflictPolicy>,
        recycleEnabled: MutableState<Boolean>,
        retentionText: MutableState<String>,
        deleteThresholdText: MutableState<String>,
        conflictPolicy: MutableState<SyncConflictPolicy>,
        showDisableRecycle: MutableState<Boolean>,
        includeSubdirectories: MutableState<Boolean>,
        includeEmptyDirectories: MutableState<Boolean>,
        ignoreFileNames: List<String>,
        useIgnoreFiles: MutableState<Boolean>,
        ignoreFileDraftSelection: MutableState<String>,
        ignoreFileSelection: MutableState<String>,
        showIgnoreFileSelection: MutableState<Boolean>,
        availableIgnoreFileNames: MutableState<List<String>>,
        includeRaw: MutableState<String>,
        filterRaw: MutableState<String>,
        retryCountText: MutableState<String>,
        timeoutSecondsText: MutableState<String>,
        parallelismText: MutableState<String>,
        notifyLevel: MutableState<SyncNotifyLevel>,
        scheduleType: MutableState<SyncScheduleType>,
        intervalMinutesText: MutableState<String>,
        scheduleTimeText: MutableState<String>,
        scheduleWeekdays: MutableState<Int>,
        triggerOnDeviceConnect: MutableState<Boolean>,
        triggerOnNetworkAvailable: MutableState<Boolean>,
        requireWifi: MutableState<Boolean>,
        requireCharging: MutableState<Boolean>
    ) {
        // A takeover form starts with a notice spanning the full row.
        if (takeOwnership) {
            item(span = { GridItemSpan(maxLineSpan) }) { TakeOwnershipNotice() }
        }
        item(span = { GridItemSpan(maxLineSpan) }) { SyncEditSectionHeader(AppStrings.ui_task) }
        // Without a span, the name field takes one cell; the full-row header that follows starts a
        // new line after it.
        item { TaskNameField(name, validationError) }

        item(span = { GridItemSpan(maxLineSpan) }) { SyncEditSectionHeader(AppStrings.ui_source) }
        // The type dropdown takes a single cell, and sourceEditorItem follows on its own full row.
        item { EndpointTypeItem(sourceType, this) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            sourceEditorItem(
                sourcePath, sourceReferenceJson, sourceType, sourceRef, coroutineScope,
                sourceSelectorDesk, selectedSourcePath, showSourcePathSelector,
                sourceDisplayOptions, snackbarHostState, deviceNameById
            )
        }
        // Non-local endpoints get an extra path picker, preceded by a hint when no option exists.
        if (sourceType.value != SyncEndpointType.Local) {
            // The hint appears only when no endpoint of the chosen type can be read; the display
            // list may still hold a saved endpoint.
            if (sourceOptions.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { NoSourceOptionsHint() }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                sourcePathItem(
                    sourcePath, sourceReferenceJson, sourceType, sourceRef, coroutineScope,
                    sourceSelectorDesk, selectedSourcePath, showSourcePathSelector, snackbarHostState
                )
            }
        }

        item(span = { GridItemSpan(maxLineSpan) }) { SyncEditSectionHeader(AppStrings.ui_target) }
        // The target block repeats the source layout, using the writable target options.
        item { targetTypeDropdown(targetType) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            TargetSelectionItem(
                targetPath, targetReferenceJson, targetType, targetRef, coroutineScope,
                targetSelectorDesk, selectedTargetPath, showTargetPathSelector,
                targetDisplayOptions, snackbarHostState, deviceNameById, this
            )
        }
        if (targetType.value != SyncEndpointType.Local) {
            // Shows a hint when no endpoint of this type can be written.
            if (targetOptions.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) { NoTargetOptionsHint() }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                TargetPathField(
                    targetPath, targetReferenceJson, targetType, targetRef, coroutineScope,
                    targetSelectorDesk, selectedTargetPath, showTargetPathSelector, snackbarHostState, this
                )
            }
        }

        item(span = { GridItemSpan(maxLineSpan) }) { BackupSwitchItem(backup, editingTask, enabled) }
        // Destinations are offered for backups and for templates that already select sources.
        if (backup.value || template.selectedSources.isNotEmpty()) {
            // Destination list section; all of its edits go through destinationsJson.
            item(span = { GridItemSpan(maxLineSpan) }) {
                storageTargetsSection(
                    networkState, destinationsJson, chooseDestinations, browsingDestination, destinations
                )
            }
        }

        item(span = { GridItemSpan(maxLineSpan) }) { SyncEditSectionHeader(AppStrings.sections_sync) }
        // syncModeSettings adds its own items to this grid. Mode changes go through
        // contentModeChanged so the conflict policy follows the mode. Recycle changes go through
        // contentRecycleEnabledChanged so turning it off asks first. The other callbacks write
        // their state directly.
        syncModeSettings(
            mode.value,
            bidiPolicy.value,
            recycleEnabled.value,
            retentionText.value,
            deleteThresholdText.value,
            { next -> contentModeChanged(mode, conflictPolicy, next) },
            { bidiPolicy.value = it },
            { next -> contentRecycleEnabledChanged(recycleEnabled, showDisableRecycle, next) },
            { retentionText.value = it },
            { deleteThresholdText.value = it }
        )
        // Conflict handling is shown only for Update and BackupThenClean.
        if (mode.value == SyncMode.Update || mode.value == SyncMode.BackupThenClean) {
            // The section builders return LazyGridScope lambdas, and invoking each one with this
            // adds its items here.
            contentConflictPolicySection(mode, conflictPolicy).invoke(this)
        }
        contentIncludeSubdirectoriesRow(includeSubdirectories).invoke(this)
        contentIncludeEmptyDirectoriesRow(includeEmptyDirectories).invoke(this)
        // Turning ignore files off closes the chooser and resets the draft. Opening the chooser
        // first seeds the draft from the committed selection.
        item(span = { GridItemSpan(maxLineSpan) }) {
            AdvancedIgnoreConfiguration(
                enabled = useIgnoreFiles.value,
                ignoreFileNames = ignoreFileNames,
                availableIgnoreFileNames = availableIgnoreFileNames.value,
                onEnabledChange = {
                    contentUseIgnoreFilesChanged(useIgnoreFiles, ignoreFileSelection, ignoreFileDraftSelection, showIgnoreFileSelection, it)
                },
                onSelect = { contentIgnoreFileSelectionShown(ignoreFileSelection, ignoreFileDraftSelection, showIgnoreFileSelection) },
            )
        }
        item(span = { GridItemSpan(maxLineSpan) }) { IncludeFilterField(includeRaw) }
        item(span = { GridItemSpan(maxLineSpan) }) { ExcludeFilterField(filterRaw) }

        // Adds its items directly, and each callback writes the raw text back to its state.
        syncExecutionSettings(
            retryCountText.value,
            timeoutSecondsText.value,
            parallelismText.value,
            { retryCountText.value = it },
            { timeoutSecondsText.value = it },
            { parallelismText.value = it }
        )
        // The notification level takes a single cell.
        item { SyncNotificationSettings(notifyLevel.value) { notifyLevel.value = it } }

        item(span = { GridItemSpan(maxLineSpan) }) { SyncEditSectionHeader(AppStrings.sync_section_schedule) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The schedule settings also edit enabled, the same state that the backup switch
            // clears for a new task.
            SyncScheduleSettings(
                scheduleType.value, enabled.value, intervalMinutesText.value, scheduleTimeText.value, scheduleWeekdays.value,
                { scheduleType.value = it }, { enabled.value = it }, { intervalMinutesText.value = it },
                { scheduleTimeText.value = it }, { scheduleWeekdays.value = it },
            )
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The trigger and constraint switches write straight to their four states.
            SyncTriggerSettings(
                triggerOnDeviceConnect.value, triggerOnNetworkAvailable.value, requireWifi.value, requireCharging.value,
                { triggerOnDeviceConnect.value = it }, { triggerOnNetworkAvailable.value = it },
                { requireWifi.value = it }, { requireCharging.value = it },
            )
        }
    }

    // Scaffold body: the editor form laid out in a padded grid.
    @Composable
    private fun ContentGrid(
        name: MutableState<String>,
        validationError: String?,
        sourceType: MutableState<SyncEndpointType>,
        sourcePath: MutableState<String>,
        sourceReferenceJson: MutableState<String?>,
        sourceRef: MutableState<String>,
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase?,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        sourceDisplayOptions: List<SyncEndpoint>,
        deviceNameById: Map<String, String>,
        sourceOptions: List<SyncEndpoint>,
        targetType: MutableState<SyncEndpointType>,
        targetPath: MutableState<String>,
        targetReferenceJson: MutableState<String?>,
        targetRef: MutableState<String>,
        targetSelectorDesk: DiskBase?,
        selectedTargetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>,
        targetDisplayOptions: List<SyncEndpoint>,
        targetOptions: List<SyncEndpoint>,
        backup: MutableState<Boolean>,
        editingTask: SyncTask?,
        enabled: MutableState<Boolean>,
        template: SyncTask,
        destinations: List<StorageDestination>,
        networkState: NetworkState,
        destinationsJson: MutableState<String>,
        mode: MutableState<SyncMode>,
        bidiPolicy: MutableState<SyncBidiConflictPolicy>,
        recycleEnabled: MutableState<Boolean>,
        retentionText: MutableState<String>,
        deleteThresholdText: MutableState<String>,
        conflictPolicy: MutableState<SyncConflictPolicy>,
        includeSubdirectories: MutableState<Boolean>,
        includeEmptyDirectories: MutableState<Boolean>,
        useIgnoreFiles: MutableState<Boolean>,
        ignoreFileNames: List<String>,
        availableIgnoreFileNames: MutableState<List<String>>,
        ignoreFileDraftSelection: MutableState<String>,
        ignoreFileSelection: MutableState<String>,
        showIgnoreFileSelection: MutableState<Boolean>,
        includeRaw: MutableState<String>,
        filterRaw: MutableState<String>,
        retryCountText: MutableState<String>,
        timeoutSecondsText: MutableState<String>,
        parallelismText: MutableState<String>,
        notifyLevel: MutableState<SyncNotifyLevel>,
        scheduleType: MutableState<SyncScheduleType>,
        intervalMinutesText: MutableState<String>,
        scheduleTimeText: MutableState<String>,
        scheduleWeekdays: MutableState<Int>,
        triggerOnDeviceConnect: MutableState<Boolean>,
        triggerOnNetworkAvailable: MutableState<Boolean>,
        requireWifi: MutableState<Boolean>,
        requireCharging: MutableState<Boolean>,
        snackbarHostState: SnackbarHostState,
        chooseDestinations: MutableState<Boolean>,
        browsingDestination: MutableState<NetworkEntry?>,
        showDisableRecycle: MutableState<Boolean>,
        paddingValues: PaddingValues,
    ) {
        // The scaffold padding is applied first, then the form's own side and bottom margins.
        GridList(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            bottomPadding = gridListFabPadding,
            horizontalSpacing = 16.dp,
            verticalSpacing = 16.dp,
        ) {
            // Forwards every argument by name, unchanged.
            syncEditItems(
                sourceOptions = sourceOptions,
                targetOptions = targetOptions,
                template = template,
                name = name,
                validationError = validationError,
                sourceType = sourceType,
                sourcePath = sourcePath,
                sourceReferenceJson = sourceReferenceJson,
                sourceRef = sourceRef,
                coroutineScope = coroutineScope,
                sourceSelectorDesk = sourceSelectorDesk,
                selectedSourcePath = selectedSourcePath,
                showSourcePathSelector = showSourcePathSelector,
                sourceDisplayOptions = sourceDisplayOptions,
                snackbarHostState = snackbarHostState,
                deviceNameById = deviceNameById,
                targetType = targetType,
                targetPath = targetPath,
                targetReferenceJson = targetReferenceJson,
                targetRef = targetRef,
                targetSelectorDesk = targetSelectorDesk,
                selectedTargetPath = selectedTargetPath,
                showTargetPathSelector = showTargetPathSelector,
                targetDisplayOptions = targetDisplayOptions,
                backup = backup,
                editingTask = editingTask,
                enabled = enabled,
                destinations = destinations,
                networkState = networkState,
                destinationsJson = destinationsJson,
                chooseDestinations = chooseDestinations,
                browsingDestination = browsingDestination,
                mode = mode,
                bidiPolicy = bidiPolicy,
                recycleEnabled = recycleEnabled,
                retentionText = retentionText,
                deleteThresholdText = deleteThresholdText,
                conflictPolicy = conflictPolicy,
                showDisableRecycle = showDisableRecycle,
                includeSubdirectories = includeSubdirectories,
                includeEmptyDirectories = includeEmptyDirectories,
                ignoreFileNames = ignoreFileNames,
                useIgnoreFiles = useIgnoreFiles,
                ignoreFileDraftSelection = ignoreFileDraftSelection,
                ignoreFileSelection = ignoreFileSelection,
                showIgnoreFileSelection = showIgnoreFileSelection,
                availableIgnoreFileNames = availableIgnoreFileNames,
                includeRaw = includeRaw,
                filterRaw = filterRaw,
                retryCountText = retryCountText,
                timeoutSecondsText = timeoutSecondsText,
                parallelismText = parallelismText,
                notifyLevel = notifyLevel,
                scheduleType = scheduleType,
                intervalMinutesText = intervalMinutesText,
                scheduleTimeText = scheduleTimeText,
                scheduleWeekdays = scheduleWeekdays,
                triggerOnDeviceConnect = triggerOnDeviceConnect,
                triggerOnNetworkAvailable = triggerOnNetworkAvailable,
                requireWifi = requireWifi,
                requireCharging = requireCharging,
            )
        }
    }

    /**
     * Only records the folder confirmed in the destination dialog; nothing is added until a file
     * is confirmed.
     */
    private fun onDestinationPathChanged(
        selectedDestinationPath: MutableState<String>,
        destinationPath: String,
    ) {
        selectedDestinationPath.value = destinationPath
    }

    /**
     * Builds a destination from the browsed entry, the last confirmed folder and the file's
     * storage reference, which is null when no file or reference is given. distinct compares with
     * equals, so confirming a destination equal to one already listed leaves the list unchanged.
     * The dialog closes either way.
     */
    private fun onDestinationFileSelected(
        entry: NetworkEntry,
        destinations: List<StorageDestination>,
        selectedDestinationPath: MutableState<String>,
        destinationsJson: MutableState<String>,
        browsingDestination: MutableState<NetworkEntry?>,
        file: FileSimpleInfo?,
    ) {
        val destination = entry.storageDestination(
            basePath = selectedDestinationPath.value,
            storageReference = file?.storageReference
        )
        val nextDestinations = (destinations + destination).distinct()
        destinationsJson.value = Json.Default.encodeToString(nextDestinations)
        browsingDestination.value = null
    }

    /**
     * Handles a folder confirmed in the source dialog. The path becomes both the shown path and
     * the dialog's next start path, and the dialog closes. The stored reference is left for
     * onSourceFileSelected to set.
     */
    private fun onSourcePathSelected(
        selectedSourcePath: MutableState<String>,
        sourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        path: String,
    ) {
        selectedSourcePath.value = path
        sourcePath.value = path
        showSourcePathSelector.value = false
    }

    /**
     * A null file, or a file without a storage reference, clears the stored source reference.
     */
    private fun onSourceFileSelected(
        sourceReferenceJson: MutableState<String?>,
        file: FileSimpleInfo?,
    ) {
        sourceReferenceJson.value = file?.storageReference?.let { Json.Default.encodeToString(it) }
    }

    /**
     * Target twin of onSourcePathSelected.
     */
    private fun onTargetPathSelected(
        selectedTargetPath: MutableState<String>,
        targetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>,
        path: String,
    ) {
        selectedTargetPath.value = path
        targetPath.value = path
        showTargetPathSelector.value = false
    }

    /**
     * Stores the chosen file's reference as JSON, or null when there is none.
     */
    private fun onTargetFileSelected(
        targetReferenceJson: MutableState<String?>,
        file: FileSimpleInfo?,
    ) {
        targetReferenceJson.value = file?.storageReference?.let { Json.Default.encodeToString(it) }
    }

    /**
     * Each change in the dialog re-encodes the whole list into the draft string and leaves the
     * committed selection untouched.
     */
    private fun onIgnoreFileDraftChanged(
        ignoreFileDraftSelection: MutableState<String>,
        fileNames: List<String>,
    ) {
        ignoreFileDraftSelection.value = encodeIgnoreFileSelection(fileNames)
    }

    /**
     * Confirm commits the draft, which updates the names shown and saved, and then closes the
     * dialog.
     */
    private fun onIgnoreFileDraftConfirmed(
        ignoreFileDraftSelection: MutableState<String>,
        ignoreFileSelection: MutableState<String>,
        showIgnoreFileSelection: MutableState<Boolean>,
    ) {
        ignoreFileSelection.value = ignoreFileDraftSelection.value
        showIgnoreFileSelection.value = false
    }

    /**
     * Cancel discards draft changes by copying the committed selection back into the draft.
     */
    private fun onIgnoreFileDraftCancelled(
        ignoreFileSelection: MutableState<String>,
        ignoreFileDraftSelection: MutableState<String>,
        showIgnoreFileSelection: MutableState<Boolean>,
    ) {
        ignoreFileDraftSelection.value = ignoreFileSelection.value
        showIgnoreFileSelection.value = false
    }

    /**
     * Content of the add-destination dropdown. It shows a no-op placeholder when no network
     * entries exist, and otherwise one item per entry that starts browsing it.
     */
    @Composable
    private fun ColumnScope.networkEntriesMenu(
      networkState: NetworkState,
      browsingDestination: MutableState<NetworkEntry?>,
      chooseDestinations: MutableState<Boolean>,
    ) {
      // Placeholder item when no network entries are known
      if (networkState.entries.isEmpty()) {
        DropdownMenuItem(
          text = { Text(AppStrings.ui_no_network_entries) },
          onClick = {},
        )
      }
      networkState.entries.forEach { entry ->
        DropdownMenuItem(
          text = { NetworkEntryName(entry) },
          onClick = {
            browseNetworkEntry(entry, browsingDestination, chooseDestinations)
          },
        )
      }
    }

    /**
     * Lists each destination with its network name, path and actions, then an add button whose
     * dropdown offers the network entries. The Box anchors the dropdown to the button.
     */
    @Composable
    private fun LazyGridItemScope.storageTargetsSection(
      networkState: NetworkState,
      destinationsJson: MutableState<String>,
      chooseDestinations: MutableState<Boolean>,
      browsingDestination: MutableState<NetworkEntry?>,
      destinations: List<StorageDestination>,
    ) {
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Text(AppStrings.ui_storage_targets)
        destinations.forEach { destination ->
          ListItem(
            headlineContent = {
              DestinationNetworkName(networkState, destination)
            },
            supportingContent = {
              DestinationPath(destination)
            },
            trailingContent = {
              DestinationActions(destinationsJson, destination, destinations)
            },
          )
        }
        Box(contentAlignment = Alignment.TopStart) {
          OutlinedButton(
            modifier = Modifier.testTag("sync-add-backup-target"),
            onClick = { chooseDestinations.value = true },
          ) {
            Row {
              Icon(Icons.Default.Add, null)
              Text(AppStrings.ui_add_storage_target)
            }
          }
          DropdownMenu(
            expanded = chooseDestinations.value,
            onDismissRequest = { chooseDestinations.value = false },
          ) {
            networkEntriesMenu(networkState, browsingDestination, chooseDestinations)
          }
        }
        Text(AppStrings.ui_storage_lifecycle)
      }
    }

    /**
     * Helpers that need no screen state. Each read and write pair only gets or sets the value of
     * the MutableState passed in. The rest map endpoint types and refs to options and labels.
     */
    private companion object {
        fun readNotifyLevel(
            notifyLevel: MutableState<SyncNotifyLevel>,
        ): SyncNotifyLevel = notifyLevel.value

        fun writeNotifyLevel(
            notifyLevel: MutableState<SyncNotifyLevel>,
            level: SyncNotifyLevel,
        ) {
            notifyLevel.value = level
        }

        fun readTriggerOnDeviceConnect(
            triggerOnDeviceConnect: MutableState<Boolean>,
        ): Boolean = triggerOnDeviceConnect.value

        fun writeTriggerOnDeviceConnect(
            triggerOnDeviceConnect: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            triggerOnDeviceConnect.value = enabled
        }

        fun readTriggerOnNetworkAvailable(
            triggerOnNetworkAvailable: MutableState<Boolean>,
        ): Boolean = triggerOnNetworkAvailable.value

        fun writeTriggerOnNetworkAvailable(
            triggerOnNetworkAvailable: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            triggerOnNetworkAvailable.value = enabled
        }

        fun readRequireWifi(
            requireWifi: MutableState<Boolean>,
        ): Boolean = requireWifi.value

        fun writeRequireWifi(
            requireWifi: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            requireWifi.value = enabled
        }

        fun readRequireCharging(
            requireCharging: MutableState<Boolean>,
        ): Boolean = requireCharging.value

        fun writeRequireCharging(
            requireCharging: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            requireCharging.value = enabled
        }

        fun readShowDisableRecycle(
            showDisableRecycle: MutableState<Boolean>,
        ): Boolean = showDisableRecycle.value

        fun writeShowDisableRecycle(
            showDisableRecycle: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            showDisableRecycle.value = enabled
        }

        fun readPendingDefinitionTask(
            pendingDefinitionTask: MutableState<SyncTask?>,
        ): SyncTask? = pendingDefinitionTask.value

        fun writePendingDefinitionTask(
            pendingDefinitionTask: MutableState<SyncTask?>,
            task: SyncTask?,
        ) {
            pendingDefinitionTask.value = task
        }

        fun readScheduleType(
            scheduleType: MutableState<SyncScheduleType>,
        ): SyncScheduleType = scheduleType.value

        fun writeScheduleType(
            scheduleType: MutableState<SyncScheduleType>,
            type: SyncScheduleType,
        ) {
            scheduleType.value = type
        }

        fun readScheduleTimeText(
            scheduleTimeText: MutableState<String>,
        ): String = scheduleTimeText.value

        fun writeScheduleTimeText(
            scheduleTimeText: MutableState<String>,
            text: String,
        ) {
            scheduleTimeText.value = text
        }

        fun readScheduleWeekdays(
            scheduleWeekdays: MutableState<Int>,
        ): Int = scheduleWeekdays.value

        fun writeScheduleWeekdays(
            scheduleWeekdays: MutableState<Int>,
            weekdays: Int,
        ) {
            scheduleWeekdays.value = weekdays
        }

        fun readIntervalMinutesText(
            intervalMinutesText: MutableState<String>,
        ): String = intervalMinutesText.value

        fun writeIntervalMinutesText(
            intervalMinutesText: MutableState<String>,
            text: String,
        ) {
            intervalMinutesText.value = text
        }

        fun readRetryCountText(
            retryCountText: MutableState<String>,
        ): String = retryCountText.value

        fun writeRetryCountText(
            retryCountText: MutableState<String>,
            text: String,
        ) {
            retryCountText.value = text
        }

        fun readTimeoutSecondsText(
            timeoutSecondsText: MutableState<String>,
        ): String = timeoutSecondsText.value

        fun writeTimeoutSecondsText(
            timeoutSecondsText: MutableState<String>,
            text: String,
        ) {
            timeoutSecondsText.value = text
        }

        fun readParallelismText(
            parallelismText: MutableState<String>,
        ): String = parallelismText.value

        fun writeParallelismText(
            parallelismText: MutableState<String>,
            text: String,
        ) {
            parallelismText.value = text
        }

        fun readPendingReverseTask(
            pendingReverseTask: MutableState<SyncTask?>,
        ): SyncTask? = pendingReverseTask.value

        fun writePendingReverseTask(
            pendingReverseTask: MutableState<SyncTask?>,
            task: SyncTask?,
        ) {
            pendingReverseTask.value = task
        }

        fun readReverseTasks(
            reverseTasks: MutableState<List<SyncTask>>,
        ): List<SyncTask> = reverseTasks.value

        fun writeReverseTasks(
            reverseTasks: MutableState<List<SyncTask>>,
            tasks: List<SyncTask>,
        ) {
            reverseTasks.value = tasks
        }

        fun readShowSourcePathSelector(
            showSourcePathSelector: MutableState<Boolean>,
        ): Boolean = showSourcePathSelector.value

        fun writeShowSourcePathSelector(
            showSourcePathSelector: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            showSourcePathSelector.value = enabled
        }

        fun readSelectedSourcePath(
            selectedSourcePath: MutableState<String>,
        ): String = selectedSourcePath.value

        fun writeSelectedSourcePath(
            selectedSourcePath: MutableState<String>,
            text: String,
        ) {
            selectedSourcePath.value = text
        }

        fun readShowTargetPathSelector(
            showTargetPathSelector: MutableState<Boolean>,
        ): Boolean = showTargetPathSelector.value

        fun writeShowTargetPathSelector(
            showTargetPathSelector: MutableState<Boolean>,
            enabled: Boolean,
        ) {
            showTargetPathSelector.value = enabled
        }

        fun readSelectedTargetPath(
            selectedTargetPath: MutableState<String>,
        ): String = selectedTargetPath.value

        fun writeSelectedTargetPath(
            selectedTargetPath: MutableState<String>,
            text: String,
        ) {
            selectedTargetPath.value = text
        }

        fun readPersistedDeviceNameById(
            persistedDeviceNameById: MutableState<Map<String, String>>,
        ): Map<String, String> = persistedDeviceNameById.value

        fun writePersistedDeviceNameById(
            persistedDeviceNameById: MutableState<Map<String, String>>,
            map: Map<String, String>,
        ) {
            persistedDeviceNameById.value = map
        }

        /**
         * These labels are also matched back to types in the dropdowns, so each type's label must
         * be distinct; if two labels were equal, the first type in entries would win.
         */
        fun labelForType(type: SyncEndpointType): String = when (type) {
            SyncEndpointType.Local -> AppStrings.ui_local
            SyncEndpointType.Device -> AppStrings.ui_equipment
            SyncEndpointType.Network -> AppStrings.ui_network
        }

        /**
         * Keeps endpoints of the given type that can be read, for sources, or written, for
         * targets. Example: a Device endpoint with canRead false is dropped from the source
         * options but kept for targets when canWrite is true.
         */
        fun optionsFor(
            endpoints: List<SyncEndpoint>,
            type: SyncEndpointType,
            requireReadable: Boolean
        ): List<SyncEndpoint> = endpoints.filter { endpoint ->
            endpoint.type == type &&
                if (requireReadable) endpoint.canRead else endpoint.canWrite
        }

        /**
         * Label for a saved ref that is not currently offered. A device with a non-blank stored
         * name gets the offline text with that name; otherwise it gets the reference text with the
         * raw id. Example: "d1" named "Tablet" shows the offline text with "Tablet", while unknown
         * "d2" shows the reference text with "d2". Every network ref gets the same unavailable
         * text.
         */
        fun savedEndpointLabel(
            deviceNameById: Map<String, String>,
            type: SyncEndpointType,
            ref: String
        ): String = when (type) {
            SyncEndpointType.Local -> AppStrings.ui_local
            SyncEndpointType.Device -> deviceNameById[ref]?.takeIf { it.isNotBlank() }
                ?.let { AppStrings.ui_arg0_offline.format(it) }
                ?: AppStrings.ui_device_reference_arg0.format(ref)

            SyncEndpointType.Network -> AppStrings.ui_network_endpoint_saved_currently_unavailable
        }

        // Keeps a saved, currently unavailable endpoint selectable by putting it first.
        fun withSavedEndpoint(
            deviceNameById: Map<String, String>,
            type: SyncEndpointType,
            options: List<SyncEndpoint>,
            currentRef: String
        ): List<SyncEndpoint> {
            // Nothing is added for Local, for a blank ref, or for a ref already among the options.
            if (type == SyncEndpointType.Local || currentRef.isBlank() || options.any { it.ref == currentRef }) {
                return options
            }
            // The entry is added after optionsFor has filtered the list, with both flags true, so
            // it is listed whether or not the real endpoint could read or write. Example: ref
            // "d1", absent from two options, gives three entries with the saved one first.
            return listOf(
                SyncEndpoint(
                    type = type,
                    ref = currentRef,
                    label = savedEndpointLabel(deviceNameById, type, currentRef),
                    canRead = true,
                    canWrite = true
                )
            ) + options
        }

        /**
         * Local always shows the local label. Otherwise the matching option's label is used, then
         * savedEndpointLabel for a non-blank ref, then an empty string.
         */
        fun selectedRefLabel(
            deviceNameById: Map<String, String>,
            type: SyncEndpointType,
            ref: String,
            options: List<SyncEndpoint>
        ): String = when (type) {
            SyncEndpointType.Local -> AppStrings.ui_local
            else -> options.firstOrNull { it.ref == ref }?.label
                ?: ref.takeIf { it.isNotBlank() }?.let { savedEndpointLabel(deviceNameById, type, it) }
                ?: ""
        }
    }
}

/**
 * Sets the mode first, then replaces the conflict policy with what syncConflictPolicyForMode
 * returns for the current policy and the new mode.
 */
private fun contentModeChanged(modeState: MutableState<SyncMode>, conflictPolicyState: MutableState<SyncConflictPolicy>, mode: SyncMode) {
    modeState.value = mode
    val defaultPolicy = syncConflictPolicyForMode(conflictPolicyState.value, mode)
    conflictPolicyState.value = defaultPolicy
}

private fun contentBidiPolicyChanged(bidiPolicyState: MutableState<SyncBidiConflictPolicy>, policy: SyncBidiConflictPolicy) {
    bidiPolicyState.value = policy
}

/**
 * Only enabling writes the state. Disabling shows the confirmation dialog, whose confirm is the
 * only place that sets recycleEnabled to false.
 */
private fun contentRecycleEnabledChanged(recycleEnabledState: MutableState<Boolean>, showDisableRecycleState: MutableState<Boolean>, enabled: Boolean) {
    if (enabled) {
        recycleEnabledState.value = true
    } else {
        showDisableRecycleState.value = true
    }
}

private fun contentRetentionTextChanged(retentionTextState: MutableState<String>, value: String) {
    retentionTextState.value = value
}

private fun contentDeleteThresholdChanged(deleteThresholdTextState: MutableState<String>, value: String) {
    deleteThresholdTextState.value = value
}

private fun modeSectionItemSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

private fun conflictPolicyItemSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

/**
 * Returns a builder that adds the conflict policy buttons. The Replace choice is filtered out in
 * BackupThenClean, so Update shows three buttons and BackupThenClean shows two. If conflictPolicy
 * still holds Replace in that mode, none of the shown buttons is selected.
 */
private fun contentConflictPolicySection(modeState: MutableState<SyncMode>, conflictPolicyState: MutableState<SyncConflictPolicy>): LazyGridScope.() -> Unit = {
    item(span = { conflictPolicyItemSpan(this) }) {
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth(),
        ) {
            val modeForSelection = modeState.value
            // Replacing is not offered in backup-then-clean mode.
            val policies = SyncConflictPolicy.entries.filter { policy ->
                !(modeForSelection == SyncMode.BackupThenClean && policy == SyncConflictPolicy.Replace)
            }
            policies.forEachIndexed { index, policy ->
                val selected = conflictPolicyState.value == policy
                // remember runs by position inside forEachIndexed, and the list length changes
                // with the mode, so the policy ordinal is a key. Without it, a position could keep
                // a click handler for a different policy.
                val onClick = remember(conflictPolicyState, policy.ordinal) {
                    { conflictPolicyState.value = policy }
                }
                // Shapes use the filtered count, so the first and last buttons get the end shapes
                // in both modes.
                SegmentedButton(
                    selected = selected,
                    onClick = onClick,
                    shape = SegmentedButtonDefaults.itemShape(
                        index = index,
                        count = policies.size,
                    ),
                    label = {
                        Text(
                            when (policy) {
                                // The when has no else branch, so each policy must have its own
                                // label here.
                                SyncConflictPolicy.Replace -> AppStrings.ui_cover
                                SyncConflictPolicy.Skip -> AppStrings.ui_skip
                                SyncConflictPolicy.Rename -> AppStrings.ui_rename
                            },
                        )
                    },
                )
            }
        }
    }
}

private fun includeSubdirectoriesItemSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

/**
 * Builder for the full-row subdirectories switch; its remembered callback writes straight to the
 * state.
 */
private fun contentIncludeSubdirectoriesRow(includeSubdirectoriesState: MutableState<Boolean>): LazyGridScope.() -> Unit = {
    item(span = { includeSubdirectoriesItemSpan(this) }) {
        SyncSwitchRow(
            label = AppStrings.ui_contains_subdirectories,
            checked = includeSubdirectoriesState.value,
            onCheckedChange = remember(includeSubdirectoriesState) {
                { checked: Boolean ->
                    includeSubdirectoriesState.value = checked
                }
            },
        )
    }
}

private fun includeEmptyDirectoriesItemSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

/**
 * Same pattern, for the empty-directories switch.
 */
private fun contentIncludeEmptyDirectoriesRow(includeEmptyDirectoriesState: MutableState<Boolean>): LazyGridScope.() -> Unit = {
    item(span = { includeEmptyDirectoriesItemSpan(this) }) {
        SyncSwitchRow(
            label = AppStrings.ui_synchronize_empty_directories,
            checked = includeEmptyDirectoriesState.value,
            onCheckedChange = remember(includeEmptyDirectoriesState) {
                { checked: Boolean ->
                    includeEmptyDirectoriesState.value = checked
                }
            },
        )
    }
}

private fun ignoreFilesItemSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

/**
 * Switching off closes the chooser and resets the draft to the committed selection. The committed
 * names themselves are kept, so switching on again shows them. Switching on changes only the flag.
 */
private fun contentUseIgnoreFilesChanged(useIgnoreFilesState: MutableState<Boolean>, ignoreFileSelectionState: MutableState<String>, ignoreFileDraftSelectionState: MutableState<String>, showIgnoreFileSelectionState: MutableState<Boolean>, checked: Boolean) {
    useIgnoreFilesState.value = checked
    if (!checked) {
        ignoreFileDraftSelectionState.value = ignoreFileSelectionState.value
        showIgnoreFileSelectionState.value = false
    }
}

/**
 * Seeds the draft from the committed selection before showing the chooser, dropping any leftover
 * draft edits.
 */
private fun contentIgnoreFileSelectionShown(ignoreFileSelectionState: MutableState<String>, ignoreFileDraftSelectionState: MutableState<String>, showIgnoreFileSelectionState: MutableState<Boolean>) {
    ignoreFileDraftSelectionState.value = ignoreFileSelectionState.value
    showIgnoreFileSelectionState.value = true
}
