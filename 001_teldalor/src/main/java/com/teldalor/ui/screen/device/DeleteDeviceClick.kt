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

import strings.AppStrings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handler for device delete action.
 * Asks for confirmation before deleting the device.
 *
 * @property scope The CoroutineScope for launching coroutines
 * @property snackbarHostState The SnackbarHostState for showing messages
 * @property item The DeviceDisplayItem to delete
 * @property deviceSettingsState Device settings management component
 * @property database TeldaLorDatabase instance
 * @property deviceState Device state component
 * @property deviceCertificateState Device certificate management component
 * @property fileState File state component
 * @property deskType State holding the current DiskBase value
 * @property deviceType MutableState holding the current DeviceType value
 * @property searchQuery MutableState holding the search query string
 * @property devices MutableState holding the list of devices
 * @property clientAccessDevices MutableState holding the client access devices
 */
internal class DeleteDeviceClick(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val item: DeviceDisplayItem,
    private val deviceSettingsState: DeviceSettingsState,
    private val database: TeldaLorDatabase,
    private val deviceState: DeviceState,
    private val deviceCertificateState: DeviceCertificateState,
    private val fileState: FileState,
    private val deskType: State<DiskBase>,
    private val deviceType: MutableState<DeviceType>,
    private val searchQuery: MutableState<String>,
    private val devices: MutableState<List<Device>>,
    private val clientAccessDevices: MutableState<List<DeviceJoinDeviceRole>>
) : () -> Unit {
    /**
     * Called from a click, so the work runs in a coroutine on the given scope and this call
     * returns at once. Nothing here deletes directly; deletion only happens through the handler
     * once the confirmation accepts it.
     */
    override fun invoke() {
        scope.launch {
            // A single id is wrapped in a list, so this path shares the same confirmation and
            // deletion flow as deleting several devices. The message is filled with the device
            // name before it is shown.
            confirmDeviceDeletion(
                snackbarHostState = snackbarHostState,
                deviceIds = listOf(item.id),
                messageTemplate = AppStrings.dialog_delete_device.format(item.name),
                handler = DeviceDeletionHandler(
                    deviceSettingsState = deviceSettingsState,
                    database = database,
                    deviceState = deviceState,
                    deviceCertificateState = deviceCertificateState,
                    fileState = fileState,
                    deskType = deskType,
                    deviceType = deviceType,
                    searchQuery = searchQuery,
                    devices = devices,
                    clientAccessDevices = clientAccessDevices
                )
            )
        }
    }
}
