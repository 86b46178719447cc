/*
 * Data class pairing a connection type with a path string.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.data.main.device.DeviceConnectType

internal data class ShareBatchEditResult(
    val connectionType: DeviceConnectType,
    val path: String,
)
