/*
 * Builds the delete-confirmation step for a fixed list of device ids, as a suspend function object
 * that takes a CoroutineScope. Each call passes the snackbar host, the ids and a newly built
 * DeleteDevicesAction to confirmDeviceDeletion. The deletion and the later selection reset run
 * only if and when that function invokes the callback. The same shared Compose states reach the
 * delete step unchanged.
 */
package com.teldalor.ui.screen.device

import androidx.compose.material3.SnackbarHostState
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

import kotlinx.coroutines.CoroutineScope

/**
 * The ids are fixed at construction, so each different set of devices to delete needs its own
 * instance.
 */
internal class ConfirmDeleteDevicesAction(
    private val snackbarHostState: SnackbarHostState,
    private val deviceIds: List<String>,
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
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The callback receives its ids from confirmDeviceDeletion, and nothing here ties those
        // ids to deviceIds.
        confirmDeviceDeletion(
            snackbarHostState = snackbarHostState,
            ids = deviceIds,
            onDeleteDevices = DeleteDevicesAction(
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
                selectedDeviceIdsState = selectedDeviceIdsState,
                selectionModeState = selectionModeState,
            ),
        )
    }
}
