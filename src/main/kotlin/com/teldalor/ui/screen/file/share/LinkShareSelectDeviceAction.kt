/*
 * Opens the edit sheet for an already authorized link-share device. It preloads the device's saved
 * hide-file flag, upload flag and file list, so the sheet starts from the current grant. It acts
 * only in the RUNNING category, and any other category leaves all state untouched.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState

import com.teldalor.data.main.device.Device
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareType

internal class LinkShareSelectDeviceAction(
    private val device: Device,
    private val fileShareState: FileShareState,
    private val categoryState: MutableState<FileShareLikeCategory>,
    private val curLinkDeviceState: MutableState<Device?>,
    private val pendingBatchDeviceIdsState: MutableState<Set<String>?>,
    private val fileShareTypeState: MutableState<FileShareType>,
    private val isHideFileState: MutableState<Boolean>,
    private val isAllowUploadState: MutableState<Boolean>,
    private val showBottomSheetState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (categoryState.value != FileShareLikeCategory.RUNNING) {
            return
        }

        curLinkDeviceState.value = device
        pendingBatchDeviceIdsState.value = null
        fileShareTypeState.value = FileShareType.LINK

        val deviceFileShareInfo = fileShareState.getAuthorizedLinkShareDevice(device.id)
        // With no authorized entry, the device, the share type and the cleared batch ids are still
        // set, but the sheet stays closed.
        if (deviceFileShareInfo != null) {
            isHideFileState.value = deviceFileShareInfo.allowHidden
            isAllowUploadState.value = deviceFileShareInfo.allowUpload
            fileShareState.checkedFiles.apply {
                // Clearing first replaces any earlier checked selection with this device's files
                // instead of merging the two.
                clear()
                addAll(deviceFileShareInfo.files)
            }
            showBottomSheetState.value = true
        }
    }
}
