/*
 * Deletes devices by id through deleteDevices, as a suspend callback that accepts any Collection
 * of ids. It holds the same database and state references as DeleteDevicesAction but none of the
 * selection states. Calling it therefore leaves selection mode and the selected ids untouched.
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

/**
 * Because it accepts a Collection, a Set such as the selected ids can be passed without first
 * turning it into a List.
 */
internal class DeleteDevicesReference(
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
) : suspend (Collection<String>) -> Unit {

    /**
     * deviceIds is passed on as given, so empty or repeated ids are left to deleteDevices to
     * handle.
     */
    override suspend fun invoke(deviceIds: Collection<String>) {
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
            ids = deviceIds,
        )
    }
}
