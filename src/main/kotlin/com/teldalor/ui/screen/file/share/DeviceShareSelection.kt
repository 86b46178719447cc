package com.teldalor.ui.screen.file.share

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareStatus

/**
 * A device can be picked for sending unless a send to it is still waiting or running.
 */
fun canSelectDeviceShare(status: FileShareStatus?): Boolean =
    status != FileShareStatus.WAITING && status != FileShareStatus.SENDING

/**
 * Stores [files] with the [hide] flag as what [device] gets, then sends through [share] unless a
 * send to it is waiting or done (a done one just gets the new list). True when it was sent.
 */
fun submitDeviceShare(
    device: SocketDevice,
    files: List<FileSimpleInfo>,
    hide: Boolean,
    state: FileShareState,
    share: (SocketDevice) -> Unit,
): Boolean {
    state.shareToDevices[device.id] = hide to files
    val status = state.sendFile[device.id]
    if (status == FileShareStatus.COMPLETED || status == FileShareStatus.WAITING) return false
    share(device)
    return true
}
