/*
 * Groups a device name, connection type and path into one module-internal value.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.data.main.device.DeviceConnectType

internal data class ShareDeviceEditResult(
    val deviceName: String,
    val connectionType: DeviceConnectType,
    val path: String
)
