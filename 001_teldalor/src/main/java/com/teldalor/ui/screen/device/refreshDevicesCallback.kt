/*
 * Reloads the device list for the current type and search query through
 * DeviceScreen.Content.refreshDevices, which fills devices.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState

import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase

/**
 * deviceType is passed on as currentDeviceType.
 */
internal suspend fun refreshDevicesCallback(
    database: TeldaLorDatabase,
    deviceType: MutableState<DeviceType>,
    searchQuery: MutableState<String>,
    devices: MutableState<List<Device>>
) {
    DeviceScreen.Content.refreshDevices(
        database = database,
        currentDeviceType = deviceType,
        searchQuery = searchQuery,
        devices = devices,
    )
}
