/*
 * Wraps approval of one link-share device as a no-argument callback that passes the device id to
 * the shared file-share state.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.data.main.device.Device
import com.teldalor.ui.state.file.FileShareState

internal class ApproveLinkShareDeviceAction(
    private val fileShareState: FileShareState,
    private val device: Device
) : () -> Unit {
    override fun invoke() {
        fileShareState.approveLinkShareDevice(device.id)
    }
}
