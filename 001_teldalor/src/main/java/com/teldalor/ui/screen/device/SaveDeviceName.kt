/*
 * Saves an edited device name: it stores the name for the device's id, copies it into the device
 * and file state, reloads the device list and settings, then closes the edit dialog.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.device.DeviceSettingsState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.utils.awaitDatabaseReady

private suspend fun saveDeviceName(
    database: TeldaLorDatabase,
    device: Device,
    deviceSettingsState: DeviceSettingsState,
    editedName: MutableState<String>,
    deviceState: DeviceState,
    fileState: FileState,
    deskType: State<DiskBase?>,
    deviceType: MutableState<DeviceType>,
    searchQuery: MutableState<String>,
    devices: MutableState<List<Device>>,
    showEditDialog: MutableState<Boolean>
) {
    database.deviceQueries
        .updateNameAndEnableRemarksById(editedName.value, device.id)
        .awaitDatabaseReady()
    // This runs after the database call returns, so the in-memory state takes the same name that
    // was just stored.
    syncEditedDeviceName(
        deviceState = deviceState,
        fileState = fileState,
        deskType = deskType,
        deviceId = device.id,
        editedName = editedName.value
    )
    // The list is reloaded with the current deviceType and searchQuery values, which keeps any
    // active filter.
    refreshDevices(database, deviceType, searchQuery, devices)
    deviceSettingsState.refresh()
    showEditDialog.value = false
}
