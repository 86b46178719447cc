/*
 * Bundles a DeviceConnectType with a nullable roleId into one result value.
 */
package com.teldalor.ui.components.dialog

import com.teldalor.data.main.device.DeviceConnectType

data class DeviceBatchServerAccessResult(
    val connectionType: DeviceConnectType,
    val roleId: Long?
)
