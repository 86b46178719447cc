/*
 * Runs when the share list changes. It keeps drop resources only for paths still in use, resyncs
 * share files to link and device recipients, and records the list as the new baseline. When the
 * list really changed and auto-update is off for a kind of recipient that has entries, a long
 * snackbar says those recipients keep the previous files.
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

// 处理共享列表变化时，根据自动更新开关来控制设备共享文件的更新行为
internal suspend fun handleShareListChange(
    currentShareFiles: List<FileSimpleInfo>,
    fileShareState: FileShareState,
    snackbarHostState: SnackbarHostState,
    previousShareFiles: MutableState<List<FileSimpleInfo>?>,
    pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
    autoUpdateLinkShareFiles: State<Boolean>,
    autoUpdateDeviceShareFiles: State<Boolean>
) {
    val previous = previousShareFiles.value
    // A null previous value marks the first call, which never shows the snackbar.
    val shouldShowAutoUpdateSnackbar = previous != null && previous != currentShareFiles
    // Incoming and pending paths count as in use, so files still awaiting a merge keep their
    // registered resources.
    val retainedPaths = buildList {
        addAll(currentShareFiles.map { it.path })
        addAll(fileShareState.incomingFiles.map { it.path })
        addAll(pendingIncomingFiles.value.orEmpty().map { it.path })
    }
    ShareListDropResourceRegistry.retainReferencedPaths(retainedPaths)
    FileShareScreen.synchronizeCurrentShareFiles(
        fileShareState = fileShareState,
        autoUpdateLinkShareFiles = autoUpdateLinkShareFiles,
        autoUpdateDeviceShareFiles = autoUpdateDeviceShareFiles
    )
    val skipsLinkShareFiles = !autoUpdateLinkShareFiles.value && fileShareState.authorizedLinkShareDevices.isNotEmpty()
    val skipsDeviceShareFiles = !autoUpdateDeviceShareFiles.value && fileShareState.shareToDevices.isNotEmpty()
    val willSkipSync = shouldShowAutoUpdateSnackbar && (skipsLinkShareFiles || skipsDeviceShareFiles)
    // Stored before the suspending snackbar, so the next change compares against this list.
    previousShareFiles.value = currentShareFiles
    if (willSkipSync) {
        snackbarHostState.showLatestSnackbar(
            message = AppStrings.ui_share_list_updated_auto_update_disabled_devices_keep_previous_files,
            duration = SnackbarDuration.Long
        )
    }
}
