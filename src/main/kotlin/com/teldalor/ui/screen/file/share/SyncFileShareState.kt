/*
 * Recomputes the bottom sheet's hide-file flag, upload flag and select-all marker from the current
 * share type, linked device and FileShareState. It does nothing unless the sheet is shown and the
 * share state is ready. Settings stored for a link or device take priority, and SettingsUtils or
 * FileShareState values fill in when none are stored.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.device.Device
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareType
import com.teldalor.utils.SettingsUtils

/**
 * Syncs derived file-share UI state (select type, upload/hide flags) while the bottom sheet is shown.
 */
internal fun syncFileShareState(
    isFileShareReady: Boolean,
    fileShareState: FileShareState,
    files: SnapshotStateList<FileSimpleInfo>,
    checkedFiles: SnapshotStateList<FileSimpleInfo>,
    showBottomSheet: MutableState<Boolean>,
    curLinkDevice: MutableState<Device?>,
    fileShareType: MutableState<FileShareType>,
    curDevice: MutableState<SocketDevice?>,
    isHideFile: MutableState<Boolean>,
    isAllowUpload: MutableState<Boolean>,
    pendingBatchDeviceIds: MutableState<Set<String>?>,
    selectFileType: MutableState<Int>,
) {
    if (!showBottomSheet.value || !isFileShareReady) return

    val device = curLinkDevice.value
    // Null when no link device is picked or it has no authorized link share, and the LINK branches
    // below then use the defaults.
    val linkAccess = device?.let { fileShareState.getAuthorizedLinkShareDevice(it.id) }

    val hideFileValue = when (fileShareType.value) {
        FileShareType.NONE -> false
        FileShareType.LINK -> linkAccess?.allowHidden ?: SettingsUtils.easyFileShare.hideFile
        FileShareType.DEVICE -> {
            val currentDevice = curDevice.value
            // The pair stored for the device is read with first as its hide flag; second is read
            // below as its shared files.
            currentDevice?.let { fileShareState.shareToDevices[it.id]?.first }
                ?: SettingsUtils.easyFileShare.deviceHideFile
        }

        FileShareType.SYSTEM -> false
    }
    isHideFile.value = hideFileValue

    val allowUploadValue = when (fileShareType.value) {
        FileShareType.LINK -> linkAccess?.allowUpload ?: fileShareState.allowUpload.value
        FileShareType.NONE,
        FileShareType.DEVICE,
        FileShareType.SYSTEM,
            -> false
    }
    isAllowUpload.value = allowUploadValue

    // Seeds the selection with all files the first time, so that later checks see a full
    // selection. This tests fileShareState.checkedFiles, not the checkedFiles parameter.
    if (fileShareState.checkedFiles.isEmpty()) {
        fileShareState.checkedFiles.addAll(files)
    }

    // 0 means every file is selected and -1 means a partial selection; for example, a link
    // granting 3 of 5 files gives -1 and one granting 5 of 5 gives 0.
    val selectValue = when (fileShareType.value) {
        FileShareType.NONE -> -1
        FileShareType.LINK -> if ((linkAccess?.files
                ?: emptyList()).size == fileShareState.files.size
        ) 0 else -1

        FileShareType.DEVICE -> {
            // While a set of device ids is pending, the checkedFiles parameter is compared instead
            // of the file list stored for the current device.
            val usePendingBatch =
                pendingBatchDeviceIds.value != null
            val selectedShareFiles = if (usePendingBatch) {
                checkedFiles
            } else {
                curDevice.value
                    ?.let { device -> fileShareState.shareToDevices[device.id]?.second }
                    ?: emptyList()
            }
            if (selectedShareFiles.size == fileShareState.files.size) 0 else -1
        }

        FileShareType.SYSTEM -> if (fileShareState.checkedFiles.size == fileShareState.files.size) 0 else -1
    }
    selectFileType.value = selectValue
}
