/*
 * Asks the device state to connect to a typed address, using the file-share port setting when no
 * port is given.
 */
package com.teldalor.ui.components.drawer

import com.teldalor.ui.state.main.DeviceState
import com.teldalor.utils.SettingsUtils

import java.util.concurrent.CancellationException

internal suspend fun connectDeviceByAddress(
    deviceState: DeviceState,
    ip: String,
    port: String?,
) {
    // Any failure other than cancellation, including an unparsable port, is ignored.
    try {
        deviceState.connectDeviceByAddress(
            ip = ip,
            port = port?.toInt() ?: SettingsUtils.fileShare.port,
        )
    } catch (e: Throwable) {
        // Cancellation is rethrown so the calling coroutine still stops when cancelled.
        if (e is CancellationException) {
            throw e
        }
    }
}
