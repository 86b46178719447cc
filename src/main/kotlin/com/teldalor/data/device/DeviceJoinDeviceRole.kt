package com.teldalor.data.device

import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType

/**
 * One side ([category]) of a paired device's access with its bound role ([roleId] -1 = none);
 * [id] and [deviceId] are the device's id.
 */
data class DeviceJoinDeviceRole(
    val id: String,
    val deviceId: String,
    val name: String,
    val category: DeviceCategory,
    val connectType: DeviceConnectType,
    val roleId: Long,
)
