/*
 * Wraps DeviceState.cancelShare as a plain (String) -> Unit function taking a device id.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.ui.state.main.DeviceState

class CancelShareReference(private val deviceState: DeviceState) : (String) -> Unit {
    override operator fun invoke(deviceId: String) {
        deviceState.cancelShare(deviceId)
    }
}
