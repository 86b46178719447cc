/*
 * Deletes a batch of devices through confirmDeviceDeletion. It passes the ids and a
 * DeleteSelectedDevicesAction callback built from the state holders forwarded by the constructor.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.db.deviceReceiveShare.SelectAll
import com.teldalor.ui.screen.device.confirmDeviceDeletion
import strings.AppStrings

internal class ConfirmSelectedDeletionAction(
    private val snackbarHostState: SnackbarHostState,
    private val deleteIds: List<String>,
    private val database: TeldaLorDatabase,
    private val devices: MutableState<List<SelectAll>>,
    private val selectedDeviceIds: MutableState<Set<String>>,
    private val selectionMode: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The message shows how many entries deleteIds holds, as text. A list of three ids fills
        // the template with "3", and an empty list fills it with "0".
        val message = AppStrings.dialog_delete_selected_devices.format(deleteIds.size.toString())

        confirmDeviceDeletion(
            snackbarHostState = snackbarHostState,
            deviceIds = deleteIds,
            message = message,
            deleteAction = DeleteSelectedDevicesAction(
                database = database,
                devices = devices,
                selectedDeviceIds = selectedDeviceIds,
                selectionMode = selectionMode
            )::invoke
        )
    }
}
