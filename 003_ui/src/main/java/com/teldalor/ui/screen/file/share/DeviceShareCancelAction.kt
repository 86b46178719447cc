/*
 * Adapts a cancel callback into a no-argument function that passes the captured device's id when
 * invoked.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.service.data.SocketDevice

/**
 * @param onCancelShare 取消向该设备的分享。
 */
internal class DeviceShareCancelAction(
    private val onCancelShare: (String) -> Unit, private val device: SocketDevice
) : () -> Unit {
    override fun invoke() {
        onCancelShare(device.id)
    }
}
