/*
 * Click handler that opens the share-settings bottom sheet for an authorized link-share device.
 * The sheet is prefilled with that device's hidden-file and upload flags and its shared files.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState
import com.teldalor.data.main.device.Device
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareType

private class FileShareLinkShareOpenSheetClick(
    private val device: Device,
    private val fileShareState: FileShareState,
    private val categoryState: MutableState<FileShareLikeCategory>,
    private val curLinkDeviceState: MutableState<Device?>,
    private val fileShareTypeState: MutableState<FileShareType>,
    private val isHideFileState: MutableState<Boolean>,
    private val isAllowUploadState: MutableState<Boolean>,
    private val showBottomSheetState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only the running (authorized) tab opens the sheet; clicks in other tabs do nothing.
        if (getFileShareCategory(categoryState) != FileShareLikeCategory.RUNNING) return
        setCurLinkDevice(curLinkDeviceState, device)
        setFileShareType(fileShareTypeState, FileShareType.LINK)
        val deviceFileShareInfo = fileShareState.getAuthorizedLinkShareDevice(device.id)
        // With no authorized entry for this id, the current device and LINK type are still set,
        // but the sheet stays closed.
        if (deviceFileShareInfo != null) {
            setIsHideFile(isHideFileState, deviceFileShareInfo.allowHidden)
            setIsAllowUpload(isAllowUploadState, deviceFileShareInfo.allowUpload)
            val checkedFiles = fileShareState.checkedFiles
            // checkedFiles is shared state, so it is cleared before this device's files are copied
            // in, which drops any earlier selection.
            checkedFiles.clear()
            checkedFiles.addAll(deviceFileShareInfo.files)
            setShowBottomSheet(showBottomSheetState, true)
        }
    }
}
