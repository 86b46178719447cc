/*
 * Does the same delegation as refreshDevicesCallback, reloading devices for the current type and
 * query through DeviceScreen.Content.refreshDevices.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState

import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase

internal suspend fun refreshDevicesListener(
    database: TeldaLorDatabase,
    deviceType: MutableState<DeviceType>,
    searchQuery: MutableState<String>,
    devices: MutableState<List<Device>>
) {
    // The result lands in devices.
    DeviceScreen.Content.refreshDevices(
        database = database,
        currentDeviceType = deviceType,
        searchQuery = searchQuery,
        devices = devices,
    )
}
