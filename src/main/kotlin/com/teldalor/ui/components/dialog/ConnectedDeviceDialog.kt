/*
 * Shows confirmation dialogs for disconnecting one device or all devices. Neither dialog
 * disconnects anything or hides itself: the confirm button calls onConfirm, while Cancel and any
 * dismiss request, such as a tap outside, both call onDismiss. The caller therefore has to stop
 * showing the dialog in both callbacks.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.teldalor.db.Device

import strings.AppStrings

/**
 * Inserts selectedDevice.name into the dialog_disconnect_device text with String.format, and uses
 * one label for both the title and the confirm button.
 */
@Composable
fun DisconnectDeviceDialog(
    selectedDevice: Device,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        title = {
            Text(text = AppStrings.button_disconnect_device)
        },
        text = {
            Text(text = AppStrings.dialog_disconnect_device.format(selectedDevice.name))
        },
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm
            ) {
                Text(AppStrings.button_disconnect_device)
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text(AppStrings.button_cancel)
            }
        }
    )
}

/**
 * Unlike the single-device dialog, it takes no device, so all of its texts are fixed.
 */
@Composable
fun DisconnectAllDevicesDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        title = {
            Text(text = AppStrings.dialog_disconnect_devices)
        },
        text = {
            Text(text = AppStrings.dialog_disconnect_all_devices)
        },
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm
            ) {
                Text(AppStrings.button_disconnect_devices)
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text(AppStrings.button_cancel)
            }
        }
    )
}
