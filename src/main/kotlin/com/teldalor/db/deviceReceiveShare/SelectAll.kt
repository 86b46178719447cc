package com.teldalor.db.deviceReceiveShare

import com.teldalor.data.main.device.DeviceConnectType

/**
 * A device that may send files to this one: where its files are saved ([path], blank for the
 * share settings' save location) and how its sends are taken ([connectionType]).
 */
data class SelectAll(
    val id: String,
    val name: String,
    val path: String,
    val connectionType: DeviceConnectType,
)
