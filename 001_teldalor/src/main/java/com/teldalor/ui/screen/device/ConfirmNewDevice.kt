/*
 * Confirms a new device connection through DeviceState, then consumes the pending
 * connect-new-device request, in that order.
 */
package com.teldalor.ui.screen.device

import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.state.main.DeviceState

internal suspend fun confirmNewDevice(
    deviceState: DeviceState,
    socketDevice: SocketDevice,
    isAuto: Boolean,
) {
    deviceState.confirmNewDeviceConnection(
        socketDevice = socketDevice,
        isAuto = isAuto,
    )
    deviceState.consumeConnectNewDevice()
}
