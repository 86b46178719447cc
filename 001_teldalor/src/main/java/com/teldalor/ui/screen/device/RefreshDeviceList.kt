/*
 * Hands a device-list refresh to refreshDevices, passing the database, type filter, search query
 * and list state through unchanged.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase

internal suspend fun refreshDeviceList(
    database: TeldaLorDatabase,
    deviceTypeState: MutableState<DeviceType>,
    searchQueryState: MutableState<String>,
    devicesState: MutableState<List<Device>>
) {
    // The type-filter state here is declared non-nullable.
    refreshDevices(
        database = database,
        deviceTypeState = deviceTypeState,
        searchQueryState = searchQueryState,
        devicesState = devicesState
    )
}
