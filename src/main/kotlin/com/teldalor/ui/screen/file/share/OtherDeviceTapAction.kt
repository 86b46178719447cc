/*
 * Handles a tap on a nearby socket device. Taps are ignored while a send to that device is still
 * waiting. When tap-to-send is on, the current file selection is shared at once through
 * submitDeviceShare, and a snackbar reports the outcome. Otherwise the device-share sheet opens,
 * preloaded with the device's earlier share settings, or with the default hide-file preference and
 * no files.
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

internal class OtherDeviceTapAction(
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
        // Blocks repeat sends to the same device until its pending status changes.
        if (fileShareState.sendFile[device.id] == FileShareStatus.WAITING) {
            return
        }

        // Tap-to-send: share the current file selection directly without opening the sheet
        if (SettingsUtils.easyFileShare.tapToSendOnDevice) {
            val hideFilePreference = SettingsUtils.easyFileShare.deviceHideFile
            // A snapshot list is taken so the count shown later matches what was submitted.
            val selectedFiles = fileShareState.files.toList()
            if (selectedFiles.isEmpty()) {
                scope.launch {
                    snackbarHostState.showLatestSnackbar(
                        AppStrings.ui_please_select_file_you_want_share_first
                    )
                }
                return
            }
            // The success snackbar appears only when submitDeviceShare returns true, and a false
            // result shows nothing here.
            if (submitDeviceShare(
                    device,
                    selectedFiles,
                    hideFilePreference,
                    fileShareState,
                    deviceState::share
                )
            ) {
                scope.launch {
                    snackbarHostState.showLatestSnackbar(
                        AppStrings.ui_sent_arg0_items.format(selectedFiles.size.toString())
                    )
                }
            }
            return
        }

        curDeviceState.value = device
        fileShareTypeState.value = FileShareType.DEVICE
        val deviceFileShareInfo = fileShareState.shareToDevices[device.id]
            ?: (SettingsUtils.easyFileShare.deviceHideFile to emptyList())
        isHideFileState.value = deviceFileShareInfo.first
        fileShareState.checkedFiles.apply {
            clear()
            addAll(deviceFileShareInfo.second)
        }
        showBottomSheetState.value = true
    }
}
