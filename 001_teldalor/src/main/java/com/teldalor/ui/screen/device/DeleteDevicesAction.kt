/*
 * Deletes a list of devices and then leaves selection mode, as one suspend callback that takes the
 * ids. The constructor captures the database and the shared Compose states that the delete needs.
 * invoke passes them, with the given ids, to deleteDevices and then hands the two selection states
 * to clearSelection.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.device.DeviceSettingsState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState

internal class DeleteDevicesAction(
    private val deviceSettingsState: DeviceSettingsState,
    private val database: TeldaLorDatabase,
    private val deviceState: DeviceState,
    private val deviceCertificateState: DeviceCertificateState,
    private val fileState: FileState,
    private val deskTypeState: State<DiskBase?>,
    private val deviceTypeState: MutableState<DeviceType>,
    private val searchQueryState: MutableState<String>,
    private val devicesState: MutableState<List<Device>>,
    private val clientAccessDevicesState: MutableState<List<DeviceJoinDeviceRole>>,
    private val selectedDeviceIdsState: MutableState<Set<String>>,
    private val selectionModeState: MutableState<Boolean>,
) : suspend (List<String>) -> Unit {

    /**
     * The ids come from the caller, not from selectedDeviceIdsState, so the deleted devices and
     * the cleared selection can differ.
     */
    override suspend fun invoke(ids: List<String>) {
        deleteDevices(
            deviceSettingsState = deviceSettingsState,
            database = database,
            deviceState = deviceState,
            deviceCertificateState = deviceCertificateState,
            fileState = fileState,
            deskTypeState = deskTypeState,
            deviceTypeState = deviceTypeState,
            searchQueryState = searchQueryState,
            devicesState = devicesState,
            clientAccessDevicesState = clientAccessDevicesState,
            ids = ids,
        )
        // This runs only after deleteDevices returns normally. If deleteDevices throws, this call
        // is skipped and the selection states stay as they were.
        clearSelection(
            selectedDeviceIdsState = selectedDeviceIdsState,
            selectionModeState = selectionModeState,
        )
    }
}
