/*
 * Saves an edited device by writing a server and a client access entry under the same id, then
 * bringing its server permission in line with the chosen role. It renames the device in other
 * state only if the name changed. It finishes by reloading both device lists and the settings, so
 * the screen reads the rows just written.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.components.dialog.CombinedDeviceEditResult
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.device.DeviceSettingsState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState

internal suspend fun applyDeviceEdit(
    deviceSettingsState: DeviceSettingsState,
    item: DeviceDisplayItem,
    result: CombinedDeviceEditResult,
    deviceCertificateState: DeviceCertificateState,
    deviceState: DeviceState,
    fileState: FileState,
    deskType: State<DiskBase>,
    database: TeldaLorDatabase,
    deviceType: MutableState<DeviceType>,
    searchQuery: MutableState<String>,
    devices: MutableState<List<Device>>,
    clientAccessDevices: MutableState<List<DeviceJoinDeviceRole>>,
) {
    // Both entries share item.id and differ only by category and connection type, and both are
    // written in full since summaryOnly is false.
    deviceSettingsState.upsertDeviceAccess(
        deviceId = item.id,
        deviceName = result.deviceName,
        category = DeviceCategory.SERVER,
        connectionType = result.serverConnectionType,
        roleId = result.serverRoleId,
        summaryOnly = false,
    )
    // The client entry keeps the default role
    deviceSettingsState.upsertDeviceAccess(
        deviceId = item.id,
        deviceName = result.deviceName,
        category = DeviceCategory.CLIENT,
        connectionType = result.clientConnectionType,
        summaryOnly = false,
    )

    // A null role drops the permission. A role equal to item.serverAccess?.roleId is left alone,
    // so a stored 3 with 3 selected does nothing, while 5 selected sets 5.
    val selectedRoleId = result.serverRoleId
    if (selectedRoleId == null) {
        deviceCertificateState.removeDevicePermission(item.id)
    } else if (item.serverAccess?.roleId != selectedRoleId) {
        deviceCertificateState.setDevicePermission(item.id, selectedRoleId)
    }

    // An unchanged name skips syncing device, file and desk-type state.
    if (item.name != result.deviceName) {
        DeviceScreen.Content.syncEditedDeviceName(
            deviceState = deviceState,
            fileState = fileState,
            deskType = deskType,
            deviceId = item.id,
            deviceName = result.deviceName,
        )
    }

    // This comes after every write. The device list filters by type and query, and the
    // client-access list by query alone.
    DeviceScreen.Content.refreshDevices(database, deviceType, searchQuery, devices)
    DeviceScreen.Content.refreshClientAccessDevices(
        database = database,
        searchQuery = searchQuery,
        clientAccessDevices = clientAccessDevices,
    )
    deviceSettingsState.refresh()
}
