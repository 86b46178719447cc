/*
 * Private data class pairing a connection type with a path, usable only within this file.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.data.main.device.DeviceConnectType

private data class ShareBatchEditResult(
    val connectionType: DeviceConnectType,
    val path: String
)
