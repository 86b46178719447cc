/*
 * Applies a batch server-access result to each selected device. Each is upserted as a server with
 * the dialog's connection type and a resolved role. A role picked explicitly in the dialog is also
 * set as that device's permission in the certificate state. The settings and both device lists are
 * then reloaded, the selection is cleared and the dialog is hidden, in the same order as the
 * client batch.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState
import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.components.dialog.DeviceBatchServerAccessResult
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.device.DeviceSettingsState

internal suspend fun applyBatchServerAccess(
    selectedDisplayItems: List<DeviceDisplayItem>,
    deviceSettingsState: DeviceSettingsState,
    result: DeviceBatchServerAccessResult,
    deviceCertificateState: DeviceCertificateState,
    database: TeldaLorDatabase,
    deviceTypeState: MutableState<DeviceType?>,
    searchQueryState: MutableState<String>,
    devicesState: MutableState<List<Device>>,
    clientAccessDevicesState: MutableState<List<DeviceJoinDeviceRole>>,
    selectedDeviceIdsState: MutableState<Set<String>>,
    selectionModeState: MutableState<Boolean>,
    showBatchServerAccessDialogState: MutableState<Boolean>
) {
    selectedDisplayItems.forEach { item ->
        // Without a chosen role, keep the device's current server role unless it is unset (-1)
        val enabledRoleId = result.roleId ?: item.serverAccess?.roleId?.takeIf { it != -1L }
        // For example, with no role chosen, a stored role of 5 stays 5, while a stored -1 or
        // missing server access gives null. A chosen role of 7 gives 7 for every device.
        deviceSettingsState.upsertDeviceAccess(
            deviceId = item.id,
            deviceName = item.name,
            category = DeviceCategory.SERVER,
            connectionType = result.connectionType,
            roleId = enabledRoleId,
        )
        // A kept role is not re-sent to the certificate state.
        result.roleId?.let { roleId ->
            deviceCertificateState.setDevicePermission(item.id, roleId)
        }
    }
    // The refreshes run once, after all devices are written.
    deviceSettingsState.refresh()
    refreshDevices(
        database = database,
        deviceTypeState = deviceTypeState,
        searchQueryState = searchQueryState,
        devicesState = devicesState
    )
    refreshClientAccessDevices(
        database = database,
        searchQueryState = searchQueryState,
        clientAccessDevicesState = clientAccessDevicesState
    )
    clearSelection(
        selectedDeviceIdsState = selectedDeviceIdsState,
        selectionModeState = selectionModeState
    )
    showBatchServerAccessDialogState.value = false
}
