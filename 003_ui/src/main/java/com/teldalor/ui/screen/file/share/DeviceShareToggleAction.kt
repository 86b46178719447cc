/*
 * Adapts a toggle callback into a no-argument function that passes the captured device's id when
 * invoked.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.service.data.SocketDevice

/**
 * @param onToggleDevice 切换该设备的发送选择。
 */
internal class DeviceShareToggleAction(
    private val onToggleDevice: (String) -> Unit, private val device: SocketDevice
) : () -> Unit {
    override fun invoke() {
        onToggleDevice(device.id)
    }
}
