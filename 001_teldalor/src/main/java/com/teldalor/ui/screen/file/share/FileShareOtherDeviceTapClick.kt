/*
 * Handles a tap on a nearby socket device in one of two modes chosen by a setting. With
 * tap-to-send on, it stores the current file selection and hide-file preference in shareToDevices,
 * starts the share and reports the count in a snackbar. Otherwise it records the tapped device,
 * sets the DEVICE share type and opens the bottom sheet prefilled from any earlier entry for that
 * device.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareStatus
import com.teldalor.ui.state.file.FileShareType
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.utils.SettingsUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

private class FileShareOtherDeviceTapClick(
    private val fileShareState: FileShareState,
    private val device: SocketDevice,
    private val scope: CoroutineScope,
    private val deviceState: DeviceState,
    private val snackbarHostState: SnackbarHostState,
    private val curDeviceState: MutableState<SocketDevice?>,
    private val fileShareTypeState: MutableState<FileShareType>,
    private val isHideFileState: MutableState<Boolean>,
    private val showBottomSheetState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Taps are ignored while a send to this device is still waiting.
        if (fileShareState.sendFile[device.id] == FileShareStatus.WAITING) return
        // Tap-to-send: share the current selection right away instead of opening the sheet
        if (SettingsUtils.easyFileShare.tapToSendOnDevice) {
            val hideFilePreference = SettingsUtils.easyFileShare.deviceHideFile
            // The selection is copied into a new list, so later changes to files do not alter what
            // is stored for the device.
            val selectedFiles = fileShareState.files.toList()
            if (selectedFiles.isEmpty()) {
                scope.launch {
                    snackbarHostState.showLatestSnackbar(AppStrings.ui_please_select_file_you_want_share_first)
                }
                return
            }
            // The entry is written before the status check, so a device whose send already
            // completed still keeps the new selection.
            fileShareState.shareToDevices[device.id] = Pair(hideFilePreference, selectedFiles)
            // A completed send is not started again; the waiting check repeats the guard at the
            // top of invoke.
            if (fileShareState.sendFile[device.id] != FileShareStatus.COMPLETED &&
                fileShareState.sendFile[device.id] != FileShareStatus.WAITING
            ) {
                deviceState.share(device)
                scope.launch {
                    // For example, three selected files pass the string "3" as the format
                    // argument.
                    val msg = AppStrings.ui_sent_arg0_items.format(selectedFiles.size.toString())
                    snackbarHostState.showLatestSnackbar(msg)
                }
            }
        } else {
            setCurDevice(curDeviceState, device)
            setFileShareType(fileShareTypeState, FileShareType.DEVICE)
            val deviceFileShareInfo = fileShareState.shareToDevices[device.id]
                ?: Pair(SettingsUtils.easyFileShare.deviceHideFile, emptyList())
            setIsHideFile(isHideFileState, deviceFileShareInfo.first)
            val checkedFiles = fileShareState.checkedFiles
            checkedFiles.clear()
            checkedFiles.addAll(deviceFileShareInfo.second)
            setShowBottomSheet(showBottomSheetState, true)
        }
    }
}
