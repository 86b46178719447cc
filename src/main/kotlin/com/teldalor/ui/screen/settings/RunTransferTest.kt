/*
 * Runs a transfer test action with the form's current text and per-device directories, then shows
 * the returned message or the error text in a snackbar. isSubmitting stays true while the action
 * runs.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.teldalor.data.main.device.Device
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.FileState

import strings.AppStrings

internal suspend fun runTransferTest(
    snackbarHostState: SnackbarHostState,
    isSubmitting: MutableState<Boolean>,
    action: TransferTestAction,
    selectedDevices: List<Device>,
    remoteTargetDirectories: SnapshotStateMap<String, String>,
    fileState: FileState,
    localSourcePaths: MutableState<String>,
    remoteSourcePaths: MutableState<String>,
    localTargetDirectory: MutableState<String>,
) {
    isSubmitting.value = true
    val message = try {
        executeTransferTestAction(
            action = action,
            selectedDevices = selectedDevices,
            localSourcePathText = localSourcePaths.value,
            remoteSourcePathText = remoteSourcePaths.value,
            remoteTargetDirectories = remoteTargetDirectories.toMap(),
            localTargetDirectoryText = localTargetDirectory.value,
            fileState = fileState,
        )
    } catch (error: Throwable) {
        // A null or blank error message falls back to the generic submission-failed text.
        error.message?.takeIf { content -> content.isNotBlank() } ?: AppStrings.ui_test_task_submission_failed
    }
    // Reached after success or any caught throwable, so the flag is cleared before the snackbar
    // appears.
    isSubmitting.value = false
    showLatestSnackbar(snackbarHostState, message)
}
