/*
 * Runs after the share list changes. It prunes drop resources to the paths still in use, syncs the
 * current files under the two auto-update flags, and warns by snackbar when devices without
 * auto-update will keep the old list.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.ShareListDropResourceRegistry

import strings.AppStrings

private suspend fun refreshShareListState(
    currentShareFiles: List<FileSimpleInfo>,
    fileShareState: FileShareState,
    snackbarHostState: SnackbarHostState,
    previousShareFiles: MutableState<List<FileSimpleInfo>?>,
    pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
    autoUpdateLinkShareFiles: State<Boolean>,
    autoUpdateDeviceShareFiles: State<Boolean>,
) {
    // Detect whether the share list changed since the last recorded list
    val listChanged = previousShareFiles.value != null &&
        previousShareFiles.value != currentShareFiles
    // Passes every path still referenced by the current list, the incoming queue or a pending
    // merge, so files waiting on the merge dialog stay registered too.
    ShareListDropResourceRegistry.retainReferencedPaths(
        currentShareFiles.map { it.path } +
            fileShareState.incomingFiles.map { it.path } +
            (pendingIncomingFiles.value.orEmpty()).map { it.path },
    )

    synchronizeCurrentShareFiles(fileShareState, autoUpdateLinkShareFiles, autoUpdateDeviceShareFiles)

    // Show snackbar if list changed and there are devices with autoUpdate disabled (whitelist or device share configured)
    val hasDevicesToNotify = listChanged && (
        (
            !autoUpdateLinkShareFiles.value &&
                fileShareState.authorizedLinkShareDevices.isNotEmpty()
            ) ||
            (
                !autoUpdateDeviceShareFiles.value &&
                    fileShareState.shareToDevices.isNotEmpty()
                )
        )
    // The baseline is recorded before the snackbar, which can suspend for a long time, so a later
    // call compares against this list. On the first call the previous list is null, so listChanged
    // is false and no snackbar shows.
    previousShareFiles.value = currentShareFiles
    if (hasDevicesToNotify) {
        snackbarHostState.showLatestSnackbar(
            message = AppStrings.ui_share_list_updated_auto_update_disabled_devices_keep_previous_files,
            duration = SnackbarDuration.Long,
        )
    }
}
