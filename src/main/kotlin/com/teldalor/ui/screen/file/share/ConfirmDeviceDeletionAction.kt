/*
 * Turns a request to delete one device into a call to confirmDeviceDeletion. It passes that
 * device's id as a one-element list and a DeleteDeviceAction, whose state holders come unchanged
 * from this constructor.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.db.deviceReceiveShare.SelectAll
import com.teldalor.ui.screen.device.confirmDeviceDeletion
import strings.AppStrings

internal class ConfirmDeviceDeletionAction(
    private val snackbarHostState: SnackbarHostState,
    private val device: SelectAll,
    private val database: TeldaLorDatabase,
    private val devices: MutableState<List<SelectAll>>,
    private val selectedDeviceIds: MutableState<Set<String>>,
    private val selectionMode: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // The device name is filled into the dialog_delete_device template through format, so the
        // message names the device being removed.
        val message = AppStrings.dialog_delete_device.format(device.name)

        // deleteAction is a bound reference to DeleteDeviceAction.invoke, which takes a
        // List<String> of ids of the same kind as deviceIds.
        confirmDeviceDeletion(
            snackbarHostState = snackbarHostState,
            deviceIds = listOf(device.id),
            message = message,
            deleteAction = DeleteDeviceAction(
                database = database,
                devices = devices,
                selectedDeviceIds = selectedDeviceIds,
                selectionMode = selectionMode
            )::invoke
        )
    }
}
