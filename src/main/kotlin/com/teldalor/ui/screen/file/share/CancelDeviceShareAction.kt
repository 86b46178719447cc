/*
 * Callback that cancels a share to one socket device by passing that device's id to the device
 * state.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.state.main.DeviceState

internal class CancelDeviceShareAction(
    private val deviceState: DeviceState,
    private val device: SocketDevice
) : () -> Unit {
    override fun invoke() {
        deviceState.cancelShare(device.id)
    }
}
