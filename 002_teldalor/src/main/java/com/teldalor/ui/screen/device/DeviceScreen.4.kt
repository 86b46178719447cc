/*
 * Device-screen helpers, kept in a private companion, for deleting devices, editing a device name
 * and running the search dialog. None of them holds state: every value they read or write arrives
 * as a Compose state delegate, a state holder or the database. Deleting removes each device's rows
 * from two tables, then purges it from the in-memory state and certificate stores, then reloads
 * the lists once. The search handlers clear the selection, set the query, start the reload in the
 * given scope and close the dialog at once, without waiting for the reload.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.Local
import com.teldalor.data.main.device.DeviceType
import com.teldalor.data.main.share.Share
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.service.http.tls.TrustedDeviceCertificateStore
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.device.DeviceSettingsState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.utils.awaitDatabaseReady
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeviceScreen : AppScreenRoute {
    /**
     * Because the companion is private, these helpers can be called only from inside DeviceScreen.
     */
    private companion object {

        //<editor-fold desc="Delete devices">

        fun clearSelection(
            selectedDeviceIdsDelegate: MutableState<Set<String>>,
            selectionModeDelegate: MutableState<Boolean>,
            exitSelectionMode: Boolean = false,
        ) {
            // The selection is always emptied, but selection mode ends only when exitSelectionMode
            // is true, so the search handlers, which use the default, leave the screen in
            // selection mode with nothing selected.
            selectedDeviceIdsDelegate.value = emptySet()
            if (exitSelectionMode) {
                selectionModeDelegate.value = false
            }
        }

        /**
         * Drops one id from each in-memory holder: socket devices, the remote connection map, the
         * device and share lists, the stored token and the trusted certificate store. A share is
         * removed only when its own id equals the device id.
         */
        private fun removeDeviceFromCaches(
            deviceState: DeviceState,
            deviceCertificateState: DeviceCertificateState,
            fileState: FileState,
            deskTypeDelegate: State<DiskBase>,
            deviceId: String,
        ) {
            deviceState.socketDevices.removeAll { it.id == deviceId }
            deviceState.remoteDeviceConnections.remove(deviceId)
            deviceState.devices.removeAll { it.id == deviceId }
            deviceState.shares.removeAll { it.id == deviceId }
            deviceCertificateState.removeDeviceToken(deviceId)
            // TrustedDeviceCertificateStore is used as an object, not an instance, so this removal
            // reaches beyond the state passed to this method.
            TrustedDeviceCertificateStore.remove(deviceId)

            // Fall back to the local disk when the removed device or share is the one currently open
            if ((deskTypeDelegate.value as? com.teldalor.data.main.device.Device)?.id == deviceId) {
                fileState.updateDesk(FileProtocol.Local, Local())
            }
            // The safe casts yield null for any other disk type, so each check is true only when
            // the open desk is a Device or a Share with this exact id.
            if ((deskTypeDelegate.value as? Share)?.id == deviceId) {
                fileState.updateDesk(FileProtocol.Local, Local())
            }
        }

        /**
         * Suspends until every delete has been awaited, so callers must run it in a coroutine. If
         * deviceIds is empty, no rows or caches are touched, but the lists and settings are still
         * reloaded.
         */
        suspend fun deleteDevices(
            deviceSettingsState: DeviceSettingsState,
            database: TeldaLorDatabase,
            deviceState: DeviceState,
            deviceCertificateState: DeviceCertificateState,
            fileState: FileState,
            deskTypeDelegate: State<DiskBase>,
            deviceTypeDelegate: MutableState<DeviceType>,
            searchQueryDelegate: MutableState<String>,
            devicesDelegate: MutableState<List<Device>>,
            clientAccessDevicesDelegate: MutableState<List<DeviceJoinDeviceRole>>,
            deviceIds: Collection<String>,

            ) {
            // distinct() stops a repeated id from being processed twice: for ["a", "b", "a"] the
            // loop handles "a" and then "b". Ids are handled one at a time, each finishing its
            // database work before the next starts.
            deviceIds.distinct().forEach { deviceId ->
                awaitDatabaseReady(database.deviceQueries.deleteById(deviceId))
                // The database rows are removed before the caches, so by the time the in-memory
                // state forgets a device, its rows are already gone.
                awaitDatabaseReady(database.deviceConnectQueries.deleteById(deviceId))
                removeDeviceFromCaches(
                    deviceState = deviceState,
                    deviceCertificateState = deviceCertificateState,
                    fileState = fileState,
                    deskTypeDelegate = deskTypeDelegate,
                    deviceId = deviceId,
                )
            }
            // The reload runs once, after the loop, rather than once per deleted id.
            refreshDevices(
                database = database,
                deviceTypeDelegate = deviceTypeDelegate,
                searchQueryDelegate = searchQueryDelegate,
                devicesDelegate = devicesDelegate
            )
            refreshClientAccessDevices(
                database = database,
                searchQueryDelegate = searchQueryDelegate,
                clientAccessDevicesDelegate = clientAccessDevicesDelegate,
            )
            deviceSettingsState.refresh()
        }
        //</editor-fold>

        //<editor-fold desc="Edit dialog">

        fun onEditedNameChanged(editedNameDelegate: MutableState<String>, value: String) {
            editedNameDelegate.value = value
        }

        /**
         * Returns as soon as saveEditedDevice is launched. The dialog flag is passed to that call
         * and is not changed here.
         */
        fun onEditDeviceClick(
            scope: CoroutineScope,
            database: TeldaLorDatabase,
            deviceSettingsState: DeviceSettingsState,
            editedNameDelegate: MutableState<String>,
            deviceState: DeviceState,
            fileState: FileState,
            deskTypeDelegate: State<DiskBase>,
            deviceTypeDelegate: MutableState<DeviceType>,
            searchQueryDelegate: MutableState<String>,
            devicesDelegate: MutableState<List<Device>>,
            showEditDialogDelegate: MutableState<Boolean>,
            device: Device,
        ) {
            scope.launch {
                saveEditedDevice(
                    database = database,
                    device = device,
                    deviceSettingsState = deviceSettingsState,
                    editedNameDelegate = editedNameDelegate,
                    deviceState = deviceState,
                    fileState = fileState,
                    deskTypeDelegate = deskTypeDelegate,
                    deviceTypeDelegate = deviceTypeDelegate,
                    searchQueryDelegate = searchQueryDelegate,
                    devicesDelegate = devicesDelegate,
                    showEditDialogDelegate = showEditDialogDelegate,
                )
            }
        }
        //</editor-fold>

        //<editor-fold desc="Search dialog">

        fun onSearchDraftChanged(searchDraftDelegate: MutableState<String>, value: String) {
            searchDraftDelegate.value = value
        }

        fun onSearchConfirm(
            scope: CoroutineScope,
            selectedDeviceIdsDelegate: MutableState<Set<String>>,
            selectionModeDelegate: MutableState<Boolean>,
            searchDraftDelegate: MutableState<String>,
            searchQueryDelegate: MutableState<String>,
            database: TeldaLorDatabase,
            deviceTypeDelegate: MutableState<DeviceType>,
            devicesDelegate: MutableState<List<Device>>,
            showSearchDialogDelegate: MutableState<Boolean>,
        ) {
            clearSelection(
                selectedDeviceIdsDelegate = selectedDeviceIdsDelegate,
                selectionModeDelegate = selectionModeDelegate,
            )
            // The trimmed draft becomes the active query, so a draft of "  phone " is searched as
            // "phone".
            searchQueryDelegate.value = searchDraftDelegate.value.trim()
            // searchDevices gets the query delegate, not a copy of its value, so it sees the value
            // just set above.
            scope.launch {
                searchDevices(
                    database = database,
                    deviceTypeDelegate = deviceTypeDelegate,
                    searchQueryDelegate = searchQueryDelegate,
                    devicesDelegate = devicesDelegate
                )
            }
            // Runs right after the launch, so the dialog closes before the search has finished.
            showSearchDialogDelegate.value = false
        }


        fun onSearchClear(
            scope: CoroutineScope,
            selectedDeviceIdsDelegate: MutableState<Set<String>>,
            selectionModeDelegate: MutableState<Boolean>,
            searchQueryDelegate: MutableState<String>,
            searchDraftDelegate: MutableState<String>,
            database: TeldaLorDatabase,
            deviceTypeDelegate: MutableState<DeviceType>,
            devicesDelegate: MutableState<List<Device>>,
            showSearchDialogDelegate: MutableState<Boolean>,
        ) {
            clearSelection(
                selectedDeviceIdsDelegate = selectedDeviceIdsDelegate,
                selectionModeDelegate = selectionModeDelegate,
            )
            // Clearing both the query and the draft means the dialog opens blank next time.
            searchQueryDelegate.value = ""
            searchDraftDelegate.value = ""
            // resetSearch runs only after both fields are empty, so it reads an empty query from
            // searchQueryDelegate.
            scope.launch {
                resetSearch(
                    database = database,
                    deviceTypeDelegate = deviceTypeDelegate,
                    searchQueryDelegate = searchQueryDelegate,
                    devicesDelegate = devicesDelegate
                )
            }
            // The dialog closes without waiting for resetSearch, just as in onSearchConfirm.
            showSearchDialogDelegate.value = false
        }
        //</editor-fold>

    }
}
