/*
 * Builds the Compose screen that creates a sync task or edits an existing one. It finds the task
 * for taskId in SyncState, or falls back to a new template, and seeds a set of saveable form
 * states from it. From those states and the device and network lists it works out the endpoint
 * options and the disks shown by the path selectors. Effects keep the chosen endpoints, device
 * names and ignore-file lists in step. The MutableState holders are passed down to the save
 * button, the form and three dialogs, so every child writes into the same state this function
 * reads on its next recomposition.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.Local
import com.teldalor.data.main.network.buildProtocolId
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.components.dialog.SyncPathSelectorDialog
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncState
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * A null taskId, or one that getTask does not resolve, makes the screen start from
 * syncState.newTaskTemplate() and validate endpoints strictly.
 */
class SyncEditScreen(
    private val taskId: Long? = null
) : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val syncState = koinInject<SyncState>()
        val deviceState = koinInject<DeviceState>()
        val networkState = koinInject<NetworkState>()
        val db = koinInject<TeldaLorDatabase>()
        val scope = rememberCoroutineScope()
        // Reading revision here ties the task lookup and validation to it, so both are recomputed
        // whenever SyncState reports a new revision.
        val revision = syncState.revision
        val snackbarHostState = remember { SnackbarHostState() }

        // Rerun on every change of revision or taskId, so an edit made elsewhere to the same task
        // is picked up here; it stays null when there is no id or getTask finds nothing.
        val editingTask = remember(revision, taskId) {
            taskId?.let { syncState.getTask(it) }
        }
        // Because this is keyed on editingTask, the template only changes when the looked-up task
        // object changes.
        val template = remember(editingTask) {
            editingTask ?: syncState.newTaskTemplate()
        }
        // Not remembered, so the endpoint list is fetched again on every recomposition and always
        // reflects the current SyncState.
        val endpoints = syncState.availableEndpoints()

        // All form fields are keyed only on taskId, so they are seeded from the template once and
        // survive configuration changes. A later template change, such as a revision bump, does
        // not overwrite what the user has typed.
        val nameState = rememberSaveable(taskId) { mutableStateOf(template.name) }
        val enabledState = rememberSaveable(taskId) { mutableStateOf(template.enabled) }
        val sourceTypeState = rememberSaveable(taskId) { mutableStateOf(template.sourceType) }
        val sourceRefState = rememberSaveable(taskId) { mutableStateOf(template.sourceRef) }
        val sourcePathState = rememberSaveable(taskId) { mutableStateOf(template.sourcePath) }
        val targetTypeState = rememberSaveable(taskId) { mutableStateOf(template.targetType) }
        val targetRefState = rememberSaveable(taskId) { mutableStateOf(template.targetRef) }
        val targetPathState = rememberSaveable(taskId) { mutableStateOf(template.targetPath) }
        val includeSubdirectoriesState = rememberSaveable(taskId) { mutableStateOf(template.includeSubdirectories) }
        val includeEmptyDirectoriesState = rememberSaveable(taskId) { mutableStateOf(template.includeEmptyDirectories) }
        val useIgnoreFilesState = rememberSaveable(taskId) { mutableStateOf(template.useIgnoreFiles) }
        // The committed selection and the dialog draft both start from the same encoded list. They
        // are decoded again on every composition below.
        val ignoreFileSelectionState = rememberSaveable(taskId) { mutableStateOf(encodeIgnoreFileSelection(template.ignoreFileNames)) }
        // The draft is what the ignore-file dialog edits. It is copied into the committed
        // selection on confirm and rebuilt from it on dismiss.
        val ignoreFileDraftSelectionState = rememberSaveable(taskId) { mutableStateOf(encodeIgnoreFileSelection(template.ignoreFileNames)) }
        val filterRawState = rememberSaveable(taskId) { mutableStateOf(template.filterRaw) }
        val conflictPolicyState = rememberSaveable(taskId) { mutableStateOf(template.conflictPolicy) }
        val scheduleTypeState = rememberSaveable(taskId) { mutableStateOf(template.scheduleType) }
        // A non-positive stored interval falls back to the text "15". For example, intervalMinutes
        // 0 gives "15" and 30 gives "30".
        val intervalMinutesTextState = rememberSaveable(taskId) {
            mutableStateOf(template.intervalMinutes.takeIf { it > 0L }?.toString() ?: "15")
        }
        val showSourcePathSelectorState = rememberSaveable(taskId) { mutableStateOf(false) }
        // The picker's working path starts from the current source path. It is kept apart so the
        // dialog can open at the last choice.
        val selectedSourcePathState = rememberSaveable(taskId) { mutableStateOf(sourcePathState.value) }
        val showTargetPathSelectorState = rememberSaveable(taskId) { mutableStateOf(false) }
        val selectedTargetPathState = rememberSaveable(taskId) { mutableStateOf(targetPathState.value) }
        val showIgnoreFileSelectionState = rememberSaveable(taskId) { mutableStateOf(false) }
        // Plain remember, not saveable: the list is lost when the activity is recreated. It is
        // handed to ignoreFilesEffect, which runs again on each new composition.
        val availableIgnoreFileNamesState = remember(taskId) { mutableStateOf<List<String>>(emptyList()) }
        // These record the source endpoint the effect last handled. They are not saveable, so
        // after recreation they hold the template values again.
        val previousSourceTypeState = remember(taskId) { mutableStateOf(template.sourceType) }
        val previousSourceRefState = remember(taskId) { mutableStateOf(template.sourceRef) }
        val previousSourcePathState = remember(taskId) { mutableStateOf(template.sourcePath) }
        // Not keyed, so names loaded by syncDevicesEffect stay in place across changes to taskId.
        val persistedDeviceNameByIdState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }

        val ignoreFileNames = decodeIgnoreFileSelection(ignoreFileSelectionState.value)
        val ignoreFileDraftNames = decodeIgnoreFileSelection(ignoreFileDraftSelectionState.value)
        val sourceType = sourceTypeState.value
        val sourceRef = sourceRefState.value
        val sourcePath = sourcePathState.value
        val targetType = targetTypeState.value
        val targetRef = targetRefState.value
        val targetPath = targetPathState.value
        val useIgnoreFiles = useIgnoreFilesState.value
        val name = nameState.value
        // With duplicate ids, associate keeps the last device's name.
        val connectedDeviceNameById = deviceState.devices.associate { it.id to it.name }
        // 持久化名称作为底层，已连接设备的当前名称优先
        val deviceNameById = persistedDeviceNameByIdState.value + connectedDeviceNameById
        // The boolean tells optionsFor whether the list is for the source (true) or the target
        // (false).
        val sourceOptions = optionsFor(endpoints, sourceType, true)
        val targetOptions = optionsFor(endpoints, targetType, false)
        // The saved ref is passed along with the name map so withSavedEndpoint can build the
        // display list even when the device is not currently among the options.
        val sourceDisplayOptions = withSavedEndpoint(deviceNameById, sourceType, sourceOptions, sourceRef)
        val targetDisplayOptions = withSavedEndpoint(deviceNameById, targetType, targetOptions, targetRef)
        
        // Picks the disk the source path dialog browses. Local always yields a fresh Local().
        // Device matches by id, and Network matches by the id from buildProtocolId. An unmatched
        // ref gives null, and then the dialog is not shown.
        val sourceSelectorDesk: DiskBase? = when (sourceType) {
            SyncEndpointType.Local -> Local()
            SyncEndpointType.Device -> deviceState.devices.firstOrNull { it.id == sourceRef }
            SyncEndpointType.Network -> networkState.networks.firstOrNull { 
                buildProtocolId(it) == sourceRef 
            }
        }
        
        // Same lookup for the target side; a null result blocks the target path dialog.
        val targetSelectorDesk: DiskBase? = when (targetType) {
            SyncEndpointType.Local -> Local()
            SyncEndpointType.Device -> deviceState.devices.firstOrNull { it.id == targetRef }
            SyncEndpointType.Network -> networkState.networks.firstOrNull { 
                buildProtocolId(it) == targetRef 
            }
        }

        // 任务中作为源或目标的设备 ID
        val taskDeviceIds = remember(sourceType, sourceRef, targetType, targetRef) {
            // Blank refs and non-device endpoints are skipped. For example, source Device "a" and
            // target Device "a" give the set {"a"}, and a Local source with a Device target "b"
            // gives {"b"}.
            val ids = mutableSetOf<String>()
            if (sourceType == SyncEndpointType.Device && sourceRef.isNotBlank()) ids.add(sourceRef)
            if (targetType == SyncEndpointType.Device && targetRef.isNotBlank()) ids.add(targetRef)
            ids
        }

        // Sets compare by content, so the effect restarts only when the set of device ids actually
        // changes. It then fills persistedDeviceNameByIdState from the database.
        LaunchedEffect(taskDeviceIds) {
            syncDevicesEffect(
                taskDeviceIds = taskDeviceIds,
                persistedDeviceNameByIdState = persistedDeviceNameByIdState,
                db = db
            )
        }
        // Restarts when the source type or its option list changes. It can rewrite sourceTypeState
        // and sourceRefState, which in turn triggers recomposition and the ignore-file effect.
        LaunchedEffect(sourceType, sourceOptions) {
            sourceOptionsEffect(
                sourceOptions = sourceOptions,
                editingTask = editingTask,
                sourceTypeState = sourceTypeState,
                sourceRefState = sourceRefState
            )
        }
        // Same reconciliation for the target side, driven by targetType and targetOptions.
        LaunchedEffect(targetType, targetOptions) {
            targetOptionsEffect(
                targetOptions = targetOptions,
                editingTask = editingTask,
                targetTypeState = targetTypeState,
                targetRefState = targetRefState
            )
        }
        // Keyed on the source endpoint, path and toggle only. A change to the selected ignore
        // files alone does not restart it. The ignoreFileNames it receives is the list decoded in
        // the composition that launched it.
        LaunchedEffect(sourceType, sourceRef, sourcePath, useIgnoreFiles) {
            ignoreFilesEffect(
                ignoreFileNames = ignoreFileNames,
                syncState = syncState,
                previousSourceTypeState = previousSourceTypeState,
                previousSourceRefState = previousSourceRefState,
                previousSourcePathState = previousSourcePathState,
                sourceTypeState = sourceTypeState,
                sourceRefState = sourceRefState,
                sourcePathState = sourcePathState,
                ignoreFileSelectionState = ignoreFileSelectionState,
                ignoreFileDraftSelectionState = ignoreFileDraftSelectionState,
                availableIgnoreFileNamesState = availableIgnoreFileNamesState,
                showIgnoreFileSelectionState = showIgnoreFileSelectionState,
                useIgnoreFilesState = useIgnoreFilesState
            )
        }
        // Only new tasks get strict endpoint checks; an existing task is validated leniently.
        val strictEndpointValidation = editingTask == null

        // Recomputed only when one of these keys changes. Enabled state, schedule, interval,
        // conflict policy and ignore files do not affect the result. Revision is included so that
        // an external change to the sync state re-runs validation.
        val validationError = remember(
            name,
            sourceType,
            sourceRef,
            sourcePath,
            targetType,
            targetRef,
            targetPath,
            revision,
            strictEndpointValidation
        ) {
            syncState.validateTask(
                name = name,
                sourceType = sourceType,
                sourceRef = sourceRef,
                sourcePath = sourcePath,
                targetType = targetType,
                targetRef = targetRef,
                targetPath = targetPath,
                strictEndpointValidation = strictEndpointValidation
            )
        }

        // The save button receives validationError and the raw state holders, not snapshots. It
        // reads the values at the moment it is pressed.
        AppScaffold(
            topBar = {
                SyncEditTopBar(editingTask, navigator)
            },
            snackbarHost = {
                SyncEditSnackbarHost(snackbarHostState)
            },
            floatingActionButton = {
                SyncEditSaveButton(
                    validationError = validationError,
                    scope = scope,
                    intervalMinutesTextState = intervalMinutesTextState,
                    template = template,
                    nameState = nameState,
                    enabledState = enabledState,
                    sourceTypeState = sourceTypeState,
                    sourceRefState = sourceRefState,
                    sourcePathState = sourcePathState,
                    targetTypeState = targetTypeState,
                    targetRefState = targetRefState,
                    targetPathState = targetPathState,
                    includeSubdirectoriesState = includeSubdirectoriesState,
                    includeEmptyDirectoriesState = includeEmptyDirectoriesState,
                    useIgnoreFilesState = useIgnoreFilesState,
                    filterRawState = filterRawState,
                    conflictPolicyState = conflictPolicyState,
                    scheduleTypeState = scheduleTypeState,
                    ignoreFileNames = ignoreFileNames,
                    syncState = syncState,
                    navigator = navigator,
                    snackbarHostState = snackbarHostState
                )
            }
        ) { paddingValues ->
            SyncEditForm(
                nameState = nameState,
                validationError = validationError,
                sourceTypeState = sourceTypeState,
                sourcePathState = sourcePathState,
                sourceRefState = sourceRefState,
                scope = scope,
                sourceSelectorDesk = sourceSelectorDesk,
                selectedSourcePathState = selectedSourcePathState,
                showSourcePathSelectorState = showSourcePathSelectorState,
                sourceDisplayOptions = sourceDisplayOptions,
                deviceNameById = deviceNameById,
                sourceOptions = sourceOptions,
                targetTypeState = targetTypeState,
                targetPathState = targetPathState,
                targetRefState = targetRefState,
                targetSelectorDesk = targetSelectorDesk,
                selectedTargetPathState = selectedTargetPathState,
                showTargetPathSelectorState = showTargetPathSelectorState,
                targetDisplayOptions = targetDisplayOptions,
                targetOptions = targetOptions,
                conflictPolicyState = conflictPolicyState,
                includeSubdirectoriesState = includeSubdirectoriesState,
                includeEmptyDirectoriesState = includeEmptyDirectoriesState,
                useIgnoreFilesState = useIgnoreFilesState,
                ignoreFileNames = ignoreFileNames,
                availableIgnoreFileNamesState = availableIgnoreFileNamesState,
                ignoreFileDraftSelectionState = ignoreFileDraftSelectionState,
                ignoreFileSelectionState = ignoreFileSelectionState,
                showIgnoreFileSelectionState = showIgnoreFileSelectionState,
                filterRawState = filterRawState,
                scheduleTypeState = scheduleTypeState,
                enabledState = enabledState,
                intervalMinutesTextState = intervalMinutesTextState,
                snackbarHostState = snackbarHostState,
                paddingValues = paddingValues
            )
        }

        // Rendered after the scaffold, so the dialog draws above the form.
        val showSourcePathSelector = showSourcePathSelectorState.value
        // Both conditions are needed. If the chosen endpoint disappears, the flag can stay true
        // while the dialog is hidden.
        if (showSourcePathSelector && sourceSelectorDesk != null) {
            SyncPathSelectorDialog(
                title = AppStrings.ui_select_source_path,
                desk = sourceSelectorDesk,
                initialPath = selectedSourcePathState.value,
                onPathSelected = remember(selectedSourcePathState, sourcePathState, showSourcePathSelectorState) {
                    { path: String ->
                        onSourcePathSelected(selectedSourcePathState, sourcePathState, showSourcePathSelectorState, path)
                    }
                },
                onDismiss = remember(showSourcePathSelectorState) {
                    { showSourcePathSelectorState.value = false }
                }
            )
        }

        // Mirrors the source dialog, using the target states and targetSelectorDesk.
        val showTargetPathSelector = showTargetPathSelectorState.value
        if (showTargetPathSelector && targetSelectorDesk != null) {
            SyncPathSelectorDialog(
                title = AppStrings.ui_select_target_path,
                desk = targetSelectorDesk,
                initialPath = selectedTargetPathState.value,
                onPathSelected = remember(selectedTargetPathState, targetPathState, showTargetPathSelectorState) {
                    { path: String ->
                        onTargetPathSelected(selectedTargetPathState, targetPathState, showTargetPathSelectorState, path)
                    }
                },
                onDismiss = remember(showTargetPathSelectorState) {
                    { showTargetPathSelectorState.value = false }
                }
            )
        }

        // Read on every composition, so the dialog opens as soon as ignoreFilesEffect or the form
        // sets the flag.
        val showIgnoreFileSelection = showIgnoreFileSelectionState.value
        if (showIgnoreFileSelection) {
            // The names come from the effect's last fill and may be empty until it finishes.
            val availableIgnoreFileNames = availableIgnoreFileNamesState.value
            IgnoreFileSelectionDialog(
                availableNames = availableIgnoreFileNames,
                selectedNames = ignoreFileDraftNames,
                onSelectedNamesChange = remember(ignoreFileDraftSelectionState) {
                    { selected: List<String> ->
                        onIgnoreFileDraftChange(ignoreFileDraftSelectionState, selected)
                    }
                },
                onConfirm = remember(ignoreFileDraftSelectionState, ignoreFileSelectionState, showIgnoreFileSelectionState) {
                    {
                        // Commits the draft into the saved selection and closes the dialog.
                        confirmIgnoreFileSelection(
                            ignoreFileDraftSelectionState,
                            ignoreFileSelectionState,
                            showIgnoreFileSelectionState
                        )
                    }
                },
                onDismiss = remember(ignoreFileDraftSelectionState, ignoreFileSelectionState, showIgnoreFileSelectionState) {
                    {
                        // The committed selection is passed first here, the reverse of the confirm
                        // call, so the draft is reset from it and the dialog closes.
                        dismissIgnoreFileSelection(
                            ignoreFileSelectionState,
                            ignoreFileDraftSelectionState,
                            showIgnoreFileSelectionState
                        )
                    }
                }
            )
        }
    }

}
