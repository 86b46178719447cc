/*
 * Gives every selected device the same client access, then reloads the settings and both device
 * lists, leaves selection mode and hides the batch dialog. Each device is upserted as a client
 * with the chosen connection type. The reloads run only after the whole loop, so they happen once
 * per batch rather than once per device. As a suspend function, its steps run in order within the
 * calling coroutine.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState
import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.device.DeviceSettingsState

internal suspend fun applyBatchClientAccess(
    selectedDisplayItems: List<DeviceDisplayItem>,
    deviceSettingsState: DeviceSettingsState,
    connectionType: DeviceConnectType,
    database: TeldaLorDatabase,
    deviceTypeState: MutableState<DeviceType?>,
    searchQueryState: MutableState<String>,
    devicesState: MutableState<List<Device>>,
    clientAccessDevicesState: MutableState<List<DeviceJoinDeviceRole>>,
    selectedDeviceIdsState: MutableState<Set<String>>,
    selectionModeState: MutableState<Boolean>,
    showBatchClientAccessDialogState: MutableState<Boolean>
) {
    // No role is passed for client access. An empty selection skips the loop but still reloads and
    // closes the dialog.
    selectedDisplayItems.forEach { item ->
        deviceSettingsState.upsertDeviceAccess(
            deviceId = item.id,
            deviceName = item.name,
            category = DeviceCategory.CLIENT,
            connectionType = connectionType
        )
    }
    deviceSettingsState.refresh()
    // Both reloads receive the current search query, so the lists stay filtered as the user left
    // them.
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
    // Selection is cleared only after the data reloads, and the dialog is hidden last.
    clearSelection(
        selectedDeviceIdsState = selectedDeviceIdsState,
        selectionModeState = selectionModeState
    )
    showBatchClientAccessDialogState.value = false
}
