/*
 * Builds a SyncTask from the editor's mutable state fields and saves it through
 * syncState.createOrUpdateTask. The id and createdAt come from the template, so saving an existing
 * task keeps its identity and creation time. On success the navigator pops the editor screen. On
 * failure a snackbar shows the error message, or the generic save-failed string when the message
 * is null.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncConflictPolicy
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncScheduleType
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import strings.AppStrings

private suspend fun saveSyncTask(
    template: SyncTask,
    ignoreFileNames: List<String>,
    syncState: SyncState,
    navigator: AppNavigator,
    snackbarHostState: SnackbarHostState,
    intervalMinutesText: MutableState<String>,
    name: MutableState<String>,
    enabled: MutableState<Boolean>,
    sourceType: MutableState<SyncEndpointType>,
    sourceRef: MutableState<String>,
    sourcePath: MutableState<String>,
    targetType: MutableState<SyncEndpointType>,
    targetRef: MutableState<String>,
    targetPath: MutableState<String>,
    includeSubdirectories: MutableState<Boolean>,
    includeEmptyDirectories: MutableState<Boolean>,
    useIgnoreFiles: MutableState<Boolean>,
    filterRaw: MutableState<String>,
    conflictPolicy: MutableState<SyncConflictPolicy>,
    scheduleType: MutableState<SyncScheduleType>
) {
    // An unparsable or empty text falls back to 15, and parsed values are raised to at least 1.
    // For example "0" gives 1, "-5" gives 1, "abc" gives 15 and "30" gives 30.
    val intervalMinutes = intervalMinutesText.value.toLongOrNull()?.coerceAtLeast(1L) ?: 15L
    // Name, both paths and the filter text are trimmed, while the source and target refs are
    // passed through unchanged.
    val task = SyncTask(
        id = template.id,
        name = name.value.trim(),
        enabled = enabled.value,
        sourceType = sourceType.value,
        sourceRef = sourceRef.value,
        sourcePath = sourcePath.value.trim(),
        targetType = targetType.value,
        targetRef = targetRef.value,
        targetPath = targetPath.value.trim(),
        includeSubdirectories = includeSubdirectories.value,
        includeEmptyDirectories = includeEmptyDirectories.value,
        filterRaw = filterRaw.value.trim(),
        useIgnoreFiles = useIgnoreFiles.value,
        ignoreFileNames = ignoreFileNames,
        conflictPolicy = conflictPolicy.value,
        scheduleType = scheduleType.value,
        intervalMinutes = intervalMinutes,
        createdAt = template.createdAt
    )
    // The screen is popped only after a successful save, so after a failure the editor stays open
    // with its values intact.
    syncState.createOrUpdateTask(task).fold(
        onSuccess = { navigator.pop() },
        onFailure = { error ->
            snackbarHostState.showLatestSnackbar(error.message ?: AppStrings.ui_save_failed)
        }
    )
}
