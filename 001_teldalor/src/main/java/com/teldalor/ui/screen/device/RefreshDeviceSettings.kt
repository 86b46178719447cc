/*
 * Refreshes the device settings for the server category and reloads the client access devices. The
 * current search query serves both as the device name and as input to the client access refresh.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState
import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.device.DeviceSettingsState

internal suspend fun refreshDeviceSettings(
    deviceSettingsState: DeviceSettingsState,
    searchQuery: MutableState<String>,
    database: TeldaLorDatabase,
    clientAccessDevices: MutableState<List<DeviceJoinDeviceRole>>,
) {
    // The category and name are set before refresh(), so the refresh runs with these values.
    deviceSettingsState.updateCategory(DeviceCategory.SERVER)
    deviceSettingsState.updateDeviceName(DeviceScreen.Content.readSearchQuery(searchQuery))
    deviceSettingsState.refresh()
    DeviceScreen.Content.refreshClientAccessDevices(
        database = database,
        searchQuery = searchQuery,
        clientAccessDevices = clientAccessDevices,
    )
}
