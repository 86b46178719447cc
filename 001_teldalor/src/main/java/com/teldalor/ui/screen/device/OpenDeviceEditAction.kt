/*
 * Opens the matching editor for one displayed device entry when invoked. Entries with server or
 * client access take the managed-item path, and plain devices fill the rename dialog state.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState

import com.teldalor.db.Device

internal class OpenDeviceEditAction(
    private val item: DeviceDisplayItem,
    private val selectedManagedItemState: MutableState<DeviceDisplayItem?>,
    private val selectedDeviceState: MutableState<Device?>,
    private val editedNameState: MutableState<String>,
    private val showEditDialogState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        if (item.serverAccess != null || item.clientAccess != null) {
            setSelectedManagedItem(
                selectedManagedItemState = selectedManagedItemState,
                value = item,
            )
            // Returning here means an entry that has access data and also a device never opens the
            // rename dialog.
            return
        }

        item.device?.let { device ->
            setSelectedDevice(
                selectedDeviceState = selectedDeviceState,
                value = device,
            )
            // The name is set from device.name before the dialog is shown. If device is null,
            // nothing changes.
            setEditedName(
                editedNameState = editedNameState,
                value = device.name,
            )
            setShowEditDialog(
                showEditDialogState = showEditDialogState,
                value = true,
            )
        }
    }
}
