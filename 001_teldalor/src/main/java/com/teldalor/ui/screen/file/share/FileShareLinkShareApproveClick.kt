/*
 * Click handler that approves a pending link-share request by passing the device's id to the share
 * state.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.data.main.device.Device
import com.teldalor.ui.state.file.FileShareState

private class FileShareLinkShareApproveClick(
    private val fileShareState: FileShareState,
    private val device: Device
) : () -> Unit {
    override fun invoke() {
        fileShareState.approveLinkShareDevice(device.id)
    }
}
