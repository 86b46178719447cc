/*
 * Performs the same two steps as DeleteDeviceAction: it deletes the listed devices via
 * FileShareManageScreen and then clears the selection. It serves as the callback for batch
 * deletion.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.db.deviceReceiveShare.SelectAll

internal class DeleteSelectedDevicesAction(
    private val database: TeldaLorDatabase,
    private val devices: MutableState<List<SelectAll>>,
    private val selectedDeviceIds: MutableState<Set<String>>,
    private val selectionMode: MutableState<Boolean>
) {
    suspend operator fun invoke(deviceIds: List<String>) {
        FileShareManageScreen.deleteDevices(
            database = database,
            devices = devices,
            deviceIds = deviceIds
        )
        // Because clearing follows the deletion, a failure while deleting leaves the selection
        // intact.
        FileShareManageScreen.clearSelection(
            selectedDeviceIds = selectedDeviceIds,
            selectionMode = selectionMode,
            true
        )
    }
}
