/*
 * Private helpers for the device screen that keep connection status, in-memory device lists, the
 * file browser's current desk and database-backed device lists consistent. Connecting and
 * disconnecting change the shared lists in DeviceState and, where needed, point FileState at a new
 * desk. Renames are pushed into every list and the open desk that carries the same id. The refresh
 * functions run on the caller's coroutine and replace whole lists in MutableState, so observers
 * see one new value per refresh.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.Local
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceType
import com.teldalor.data.main.share.Share
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.service.data.ConnectType
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

data object DeviceScreen : AppScreenRoute {

    /**
     * Row limit for each device query; only the first page, at offset 0, is ever loaded here.
     */
    private const val DeviceTypePageSize = 100L

    private fun connectDevice(
        scope: CoroutineScope,
        deviceState: DeviceState,
        fileState: FileState,
        device: SocketDevice,
    ) {
        // The status is set to Loading before the coroutine starts, so the UI shows progress even
        // while the launch is still pending.
        updateSocketDevice(deviceState, device, ConnectType.Loading)
        scope.launch {
            // runCatching would also catch coroutine cancellation, so the failure branch rethrows
            // it to let cancellation propagate instead of being recorded as a failed connection.
            runCatching {
                deviceState.connect(device)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Mark the device as failed and fall back to the local desk.
                updateSocketDevice(deviceState, device, ConnectType.Fail)
                fileState.updateDesk(FileProtocol.Local, Local())
            }
        }
    }

    private fun disconnectDiscoveredDevice(
        deviceState: DeviceState,
        device: SocketDevice,
    ) {
        // Nothing changes unless DeviceState reports that it really removed the socket device, so
        // a repeated disconnect has no effect.
        val removed = deviceState.disconnectSocketDevice(device)
        if (!removed) return

        updateSocketDevice(deviceState, device, ConnectType.UnConnect)
        // indexOfFirst returns -1 when the id is missing, and the takeIf guard skips removeAt in
        // that case.
        deviceState.devices.indexOfFirst { it.id == device.id }.takeIf { it >= 0 }?.let { index ->
            deviceState.devices.removeAt(index)
        }
    }

    private fun openConnectedDevice(
        deviceState: DeviceState,
        fileState: FileState,
        device: SocketDevice,
    ) {
        // Opens the entry from devices rather than the SocketDevice passed in; when no entry has
        // that id, the desk stays as it is.
        deviceState.devices.firstOrNull { it.id == device.id }?.let {
            fileState.updateDesk(FileProtocol.Device, it)
        }
    }

    private fun disconnectIncomingDevice(
        scope: CoroutineScope,
        deviceCertificateState: DeviceCertificateState,
        deviceState: DeviceState,
        incomingConnectedDevices: MutableState<List<Device>>,
        deviceId: String,
    ) {
        scope.launch {
            // Runs first and may suspend, so the live connection and the listed entry are dropped
            // only after the token removal returns.
            deviceCertificateState.removeDeviceToken(deviceId)
            deviceState.remoteDeviceConnections.remove(deviceId)
            // filterNot builds a new list, and assigning it to the state value lets observers see
            // the change.
            incomingConnectedDevices.value =
                incomingConnectedDevices.value.filterNot { it.id == deviceId }
        }
    }

    private fun syncEditedDeviceName(
        deviceState: DeviceState,
        fileState: FileState,
        deskType: State<DiskBase?>,
        deviceId: String,
        updatedName: String,
    ) {
        // Each list swaps in a copy with the new name, rather than mutating the element, and skips
        // lists where the id is absent.
        deviceState.socketDevices.indexOfFirst { it.id == deviceId }.takeIf { it >= 0 }?.let { index ->
            deviceState.socketDevices[index] = deviceState.socketDevices[index].copy(name = updatedName)
        }
        deviceState.devices.indexOfFirst { it.id == deviceId }.takeIf { it >= 0 }?.let { index ->
            deviceState.devices[index] = deviceState.devices[index].copy(name = updatedName)
        }
        deviceState.shares.indexOfFirst { it.id == deviceId }.takeIf { it >= 0 }?.let { index ->
            deviceState.shares[index] = deviceState.shares[index].copy(name = updatedName)
        }

        // Only a Device or Share desk with the same id is reopened under the new name; every other
        // desk is left alone.
        when (val currentDeskType = deskType.value) {
            is com.teldalor.data.main.device.Device -> {
                if (currentDeskType.id == deviceId) {
                    fileState.updateDesk(
                        FileProtocol.Device,
                        currentDeskType.copy(name = updatedName),
                    )
                }
            }

            is Share -> {
                if (currentDeskType.id == deviceId) {
                    fileState.updateDesk(
                        FileProtocol.Share,
                        currentDeskType.copy(name = updatedName),
                    )
                }
            }

            else -> Unit
        }
    }

    private suspend fun refreshDevices(
        database: TeldaLorDatabase,
        deviceType: MutableState<DeviceType?>,
        searchQuery: MutableState<String>,
        devices: MutableState<List<Device>>,
    ) {
        // A null filter means all four types. For example, with no type chosen and the query
        // "lab", the query looks at JVM, IOS, Android and JS devices and returns at most 100 rows.
        val deviceTypes = deviceType.value?.let { listOf(it) } ?: listOf(
            DeviceType.JVM,
            DeviceType.IOS,
            DeviceType.Android,
            DeviceType.JS,
        )
        val nameQuery = searchQuery.value
        devices.value =
            database.deviceQueries.queryByNameAndDeviceTypePaginated(
                nameQuery,
                deviceTypes,
                DeviceTypePageSize,
                0,
            ).executeAsListAwait()
    }

    private suspend fun refreshClientAccessDevices(
        database: TeldaLorDatabase,
        searchQuery: MutableState<String>,
        clientAccessDevices: MutableState<List<DeviceJoinDeviceRole>>,
    ) {
        // Reads the current search text once and stores only CLIENT-category results, replacing
        // the previous list.
        clientAccessDevices.value =
            queryAccessDevices(database, searchQuery.value, DeviceCategory.CLIENT)
    }

}
