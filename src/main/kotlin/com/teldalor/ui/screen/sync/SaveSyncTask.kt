/*
 * Builds a SyncTask from the edit form's state holders, then either saves it or holds it back.
 * Form values are trimmed, parsed with fallbacks or clamped to ranges, and applied to the template
 * with copy, so fields the form does not edit carry over unchanged. In backup mode the first
 * storage destination replaces the form's target endpoint. When an edited task's definition
 * fingerprint changes, the task goes into pendingDefinitionTask instead of being saved; otherwise
 * it is passed to SyncEditScreen.saveTask.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.service.network.StorageReference
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.StorageDestination
import com.teldalor.ui.state.main.SyncBidiConflictPolicy
import com.teldalor.ui.state.main.SyncConflictPolicy
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncMode
import com.teldalor.ui.state.main.SyncNotifyLevel
import com.teldalor.ui.state.main.SyncScheduleType
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import com.teldalor.ui.state.main.syncDefinitionFingerprint

import kotlinx.serialization.json.Json

import strings.AppStrings

internal suspend fun saveSyncTask(
    destinations: List<StorageDestination>,
    snackbarHostState: SnackbarHostState,
    template: SyncTask,
    ignoreFileNames: List<String>,
    editingTask: SyncTask?,
    intervalMinutesText: MutableState<String>,
    backup: MutableState<Boolean>,
    name: MutableState<String>,
    enabled: MutableState<Boolean>,
    sourceType: MutableState<SyncEndpointType>,
    sourceRef: MutableState<String>,
    sourcePath: MutableState<String>,
    sourceReferenceJson: MutableState<String?>,
    targetType: MutableState<SyncEndpointType>,
    targetRef: MutableState<String>,
    targetPath: MutableState<String>,
    targetReferenceJson: MutableState<String?>,
    includeSubdirectories: MutableState<Boolean>,
    includeEmptyDirectories: MutableState<Boolean>,
    useIgnoreFiles: MutableState<Boolean>,
    filterRaw: MutableState<String>,
    conflictPolicy: MutableState<SyncConflictPolicy>,
    mode: MutableState<SyncMode>,
    bidiPolicy: MutableState<SyncBidiConflictPolicy>,
    recycleEnabled: MutableState<Boolean>,
    retentionText: MutableState<String>,
    deleteThresholdText: MutableState<String>,
    includeRaw: MutableState<String>,
    notifyLevel: MutableState<SyncNotifyLevel>,
    triggerOnDeviceConnect: MutableState<Boolean>,
    triggerOnNetworkAvailable: MutableState<Boolean>,
    requireWifi: MutableState<Boolean>,
    requireCharging: MutableState<Boolean>,
    scheduleType: MutableState<SyncScheduleType>,
    scheduleTimeText: MutableState<String>,
    scheduleWeekdays: MutableState<Int>,
    retryCountText: MutableState<String>,
    timeoutSecondsText: MutableState<String>,
    parallelismText: MutableState<String>,
    pendingDefinitionTask: MutableState<SyncTask?>,
    syncState: SyncState,
    screen: SyncEditScreen,
    navigator: AppNavigator,
    pendingReverseTask: MutableState<SyncTask?>,
    reverseTasks: MutableState<List<SyncTask>>
) {
    // Unparsable text falls back to 15 and anything below 1 is raised to 1, so "abc" gives 15, "0"
    // gives 1 and "30" stays 30.
    val intervalMinutes = intervalMinutesText.value.toLongOrNull()?.coerceAtLeast(1L) ?: 15L
    // A backup needs at least one destination, so with none a snackbar is shown and nothing is
    // saved or marked pending.
    if (backup.value && destinations.isEmpty()) {
        snackbarHostState.showLatestSnackbar(AppStrings.ui_storage_no_candidate)
        return
    }
    // Only the first destination feeds the target fields; because of the check above it is
    // non-null whenever backup is on.
    val backupTarget = destinations.firstOrNull()
    // The template keeps id, createdAt and selectedSources, while useTargetScopeForNextRun and
    // ignoredFilterRules are reset. Out-of-range retention or threshold text falls back to the
    // template's own value clamped into range, so "400" days gives the template value held within
    // 1..365. Destinations are kept only for backups or when the template has selected sources.
    // The retry, timeout and parallelism texts use toInt or toLong and throw on non-numeric text.
    val task = template.copy(
        id = template.id,
        name = name.value.trim(),
        enabled = enabled.value,
        sourceType = sourceType.value,
        sourceRef = sourceRef.value,
        sourcePath = sourcePath.value.trim(),
        targetType = if (backup.value) backupTarget?.type ?: targetType.value else targetType.value,
        targetRef = if (backup.value) backupTarget?.ref ?: targetRef.value else targetRef.value,
        targetPath = if (backup.value) backupTarget?.path ?: targetPath.value.trim() else targetPath.value.trim(),
        sourceStorageReference = sourceReferenceJson.value?.let {
            // The stored reference is kept as JSON text, and kotlinx.serialization throws if it is
            // malformed.
            Json.decodeFromString<StorageReference>(
                it
            )
        },
        targetStorageReference = if (backup.value) backupTarget?.storageReference else targetReferenceJson.value?.let {
            Json.decodeFromString<StorageReference>(
                it
            )
        },
        includeSubdirectories = includeSubdirectories.value,
        includeEmptyDirectories = includeEmptyDirectories.value,
        selectedSources = template.selectedSources,
        currentSourceReferences = template.currentSourceReferences,
        useTargetScopeForNextRun = false,
        filterRaw = filterRaw.value.trim(),
        useIgnoreFiles = useIgnoreFiles.value,
        ignoreFileNames = ignoreFileNames,
        conflictPolicy = conflictPolicy.value,
        intervalMinutes = intervalMinutes,
        createdAt = template.createdAt,
        backup = backup.value,
        ignoredFilterRules = emptyList(),
        destinations = if (backup.value || template.selectedSources.isNotEmpty()) destinations else emptyList(),
        retryCount = retryCountText.value.toInt(),
        timeoutSeconds = timeoutSecondsText.value.toLong(),
        parallelism = parallelismText.value.toInt(),
        mode = mode.value,
        bidiConflictPolicy = bidiPolicy.value,
        recycleEnabled = recycleEnabled.value,
        recycleRetentionDays = retentionText.value.toIntOrNull()?.takeIf { it in 1..365 } ?: template.recycleRetentionDays.coerceIn(1, 365),
        deleteThreshold = deleteThresholdText.value.toIntOrNull()?.takeIf { it in 1..100_000 } ?: template.deleteThreshold.coerceIn(1, 100_000),
        includeRaw = includeRaw.value.trim(),
        notifyLevel = notifyLevel.value,
        triggerOnDeviceConnect = triggerOnDeviceConnect.value,
        triggerOnNetworkAvailable = triggerOnNetworkAvailable.value,
        requireWifi = requireWifi.value,
        requireCharging = requireCharging.value,
        scheduleType = scheduleType.value,
        scheduleTimeMinutes = parseSyncScheduleTime(scheduleTimeText.value) ?: template.scheduleTimeMinutes,
        scheduleWeekdays = scheduleWeekdays.value
    )
    // The confirmation check applies only when editing; new tasks (editingTask null) are saved
    // directly even if they differ from the template.
    if (editingTask != null && syncDefinitionFingerprint(task) != syncDefinitionFingerprint(
            template
        )
    ) {
        // The save is deferred: whatever observes this state has to confirm and save the task
        // later.
        pendingDefinitionTask.value = task
        return
    }
    // Reached for new tasks and for edits that leave the fingerprint unchanged; the reverse-task
    // state is passed along for saveTask to update.
    screen.saveTask(syncState, navigator, snackbarHostState, pendingReverseTask, reverseTasks, task)
}
