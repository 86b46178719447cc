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

/**
 * Screen route for editing one sync task. As a data class, two routes holding equal tasks compare
 * equal.
 */
data class SyncEditScreen(
    val task: SyncTask,
) : AppScreenRoute {

    // Scaffold body: the editor form laid out in a padded grid.
    @Composable
    private fun ContentGrid(
        name: MutableState<String>,
        validationError: String?,
        sourceType: MutableState<String>,
        sourcePath: MutableState<String>,
        sourceReferenceJson: MutableState<String?>,
        sourceRef: MutableState<StorageReference?>,
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase?,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        sourceDisplayOptions: List<String>,
        deviceNameById: Map<String, String>,
        sourceOptions: List<String>,
        targetType: MutableState<String>,
        targetPath: MutableState<String>,
        targetReferenceJson: MutableState<String?>,
        targetRef: MutableState<StorageReference?>,
        targetSelectorDesk: DiskBase?,
        selectedTargetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>,
        targetDisplayOptions: List<String>,
        targetOptions: List<String>,
        backup: MutableState<Boolean>,
        editingTask: SyncTask?,
        enabled: MutableState<Boolean>,
        template: SyncTask?,
        destinations: List<StorageDestination>,
        networkState: NetworkState,
        destinationsJson: MutableState<String>,
        mode: MutableState<String>,
        bidiPolicy: MutableState<String>,
        recycleEnabled: MutableState<Boolean>,
        retentionText: MutableState<String>,
        deleteThresholdText: MutableState<String>,
        conflictPolicy: MutableState<String>,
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
        notifyLevel: MutableState<String>,
        scheduleType: MutableState<String>,
        intervalMinutesText: MutableState<String>,
        scheduleTimeText: MutableState<String>,
        scheduleWeekdays: MutableState<Set<Int>>,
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
        GridList(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            bottomPadding = gridListFabPadding,
            horizontalSpacing = 16.dp,
            verticalSpacing = 16.dp,
        ) {
            syncEditGridItems(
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

    private fun onReverseTaskConfirmed(
        coroutineScope: CoroutineScope,
        pendingReverseTask: MutableState<SyncTask?>,
        pending: SyncTask,
        syncState: SyncState,
        navigator: AppNavigator,
        snackbarHostState: SnackbarHostState,
        reverseTasks: MutableState<List<SyncTask>>,
    ) {
        // The pending task is cleared before the save starts, so the dialog closes even if the
        // save later fails.
        setPendingReverseTask(pendingReverseTask, null)
        coroutineScope.launch {
            // The screen's own task is passed next to the pending one, so the save is prepared
            // against the task this editor was opened with. On failure the snackbar shows the
            // error message, or a fixed text if the message is null, and returns before any result
            // is set.
            val savedTask = syncState.prepareTaskSave(pending, this@SyncEditScreen.task).getOrElse { error ->
                snackbarHostState.showSnackbar(error.message ?: "Failed to create reverse task")
                return@launch
            }
            // The result is set only after a successful save, so the caller receives the id of the
            // reverse task that was stored.
            navigator.setResult(SyncEditToken, savedTask.id)
            // distinctBy keeps the first entry per id. If a task with this id is already listed,
            // the existing entry stays and the new copy is dropped.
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
        // The pending task is cleared before launching, so this dialog closes whether or not the
        // save succeeds.
        setPendingDefinitionTask(pendingDefinitionTask, null)
        coroutineScope.launch {
            val savedTask = syncState.prepareTaskSave(pending, this@SyncEditScreen.task).getOrElse { error ->
                snackbarHostState.showSnackbar(error.message ?: "Failed to create backup task")
                return@launch
            }
            navigator.setResult(SyncEditToken, savedTask.id)
            // A saved backup task becomes the pending reverse task, which leads straight into the
            // reverse-task confirmation. That step never runs when the save fails.
            setPendingReverseTask(pendingReverseTask, savedTask)
            snackbarHostState.showSnackbar("Definition backup task created")
        }
    }

    /**
     * This only records the path. onDestinationFileSelected later reads it as the base path for
     * the new destination.
     */
    private fun onDestinationPathChanged(
        selectedDestinationPath: MutableState<String>,
        destinationPath: String,
    ) {
        setSelectedDestinationPath(selectedDestinationPath, destinationPath)
    }

    private fun onDestinationFileSelected(
        entry: NetworkEntry,
        destinations: List<StorageDestination>,
        selectedDestinationPath: MutableState<String>,
        destinationsJson: MutableState<String>,
        browsingDestination: MutableState<NetworkEntry?>,
        file: FileSimpleInfo?,
    ) {
        // The base path is the last value set by onDestinationPathChanged. With no file chosen,
        // the destination gets a null storage reference.
        val destination = entry.storageDestination(
            basePath = getSelectedDestinationPath(selectedDestinationPath),
            storageReference = file?.storageReference
        )
        // distinct drops a destination equal to one already listed, so choosing the same place
        // twice leaves the list unchanged. New entries go at the end.
        val nextDestinations = (destinations + destination).distinct()
        // The state holds the destinations as JSON, so the whole list is re-encoded on every
        // change.
        setDestinationsJson(destinationsJson, Json.Default.encodeToString(nextDestinations))
        // Clearing the browsed entry ends browsing once a destination has been added.
        setBrowsingDestination(browsingDestination, null)
    }

    private fun onSourcePathSelected(
        selectedSourcePath: MutableState<String>,
        sourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>,
        path: String,
    ) {
        // The chosen path is written to both the selector state and the form field, so the two
        // stay in step when the selector opens again.
        setSelectedSourcePath(selectedSourcePath, path)
        setSourcePath(sourcePath, path)
        setShowSourcePathSelector(showSourcePathSelector, false)
    }

    private fun onSourceFileSelected(
        sourceReferenceJson: MutableState<String?>,
        file: FileSimpleInfo?,
    ) {
        // A null file, or a file without a storage reference, clears any earlier reference instead
        // of keeping it.
        setSourceReferenceJson(
            sourceReferenceJson,
            file?.storageReference?.let { Json.Default.encodeToString(it) }
        )
    }

    private fun onTargetPathSelected(
        selectedTargetPath: MutableState<String>,
        targetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>,
        path: String,
    ) {
        setSelectedTargetPath(selectedTargetPath, path)
        setTargetPath(targetPath, path)
        setShowTargetPathSelector(showTargetPathSelector, false)
    }

    private fun onTargetFileSelected(
        targetReferenceJson: MutableState<String?>,
        file: FileSimpleInfo?,
    ) {
        // A null file, or a file without a reference, clears the target reference, as for the
        // source.
        setTargetReferenceJson(
            targetReferenceJson,
            file?.storageReference?.let { Json.Default.encodeToString(it) }
        )
    }

    /**
     * Changes go only to the draft. The committed selection stays as it was until the draft is
     * confirmed.
     */
    private fun onIgnoreFileDraftChanged(
        ignoreFileDraftSelection: MutableState<String>,
        fileNames: List<String>,
    ) {
        setIgnoreFileDraftSelection(
            ignoreFileDraftSelection,
            fileNames.encodeIgnoreFileSelection()
        )
    }

    private fun onIgnoreFileDraftConfirmed(
        ignoreFileDraftSelection: MutableState<String>,
        ignoreFileSelection: MutableState<String>,
        showIgnoreFileSelection: MutableState<Boolean>,
    ) {
        // Confirming copies the draft into the committed selection before the dialog closes.
        setIgnoreFileSelection(ignoreFileSelection, getIgnoreFileDraftSelection(ignoreFileDraftSelection))
        setShowIgnoreFileSelection(showIgnoreFileSelection, false)
    }

    private fun onIgnoreFileDraftCancelled(
        ignoreFileSelection: MutableState<String>,
        ignoreFileDraftSelection: MutableState<String>,
        showIgnoreFileSelection: MutableState<Boolean>,
    ) {
        // Cancelling resets the draft to the committed value, so reopening the dialog shows the
        // last confirmed choice and not the discarded edits.
        setIgnoreFileDraftSelection(ignoreFileDraftSelection, getIgnoreFileSelection(ignoreFileSelection))
        setShowIgnoreFileSelection(showIgnoreFileSelection, false)
    }
}
