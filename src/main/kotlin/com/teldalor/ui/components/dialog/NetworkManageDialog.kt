/*
 * Shows confirmation dialogs for connecting one network device, connecting a selected batch, and
 * pinning a batch, each built on a Material 3 AlertDialog with text from AppStrings. Confirm calls
 * onConfirm, while cancel and outside dismissal both call onDismissRequest. No dialog hides
 * itself, so the caller must stop composing it after either callback.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import strings.AppStrings

@Composable
fun NetworkConnectDialog(
    name: String,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // The body formats name into dialog_connect_network_device, and the title is shared with the
    // batch connect dialog.
    AlertDialog(
        title = {
            Text(AppStrings.dialog_connect_network_title)
        },
        text = {
            Text(AppStrings.dialog_connect_network_device.format(name))
        },
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(AppStrings.dialog_action_connect)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text(AppStrings.dialog_action_cancel)
            }
        },
    )
}

@Composable
fun NetworkBatchConnectDialog(
    count: Int,
    onConfirm: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // The count is converted to text before format, so the string's placeholder receives a string
    // rather than a number.
    AlertDialog(
        title = {
            Text(AppStrings.dialog_connect_network_title)
        },
        text = {
            Text(AppStrings.dialog_connect_selected_network_devices.format(count.toString()))
        },
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(AppStrings.dialog_action_connect)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text(AppStrings.dialog_action_cancel)
            }
        },
    )
}

/**
 * Unlike both connect dialogs, onDismissRequest comes before onConfirm here, so positional
 * call-site arguments are not interchangeable between them.
 */
@Composable
fun NetworkBatchPinDialog(
    count: Int,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        title = {
            Text(AppStrings.dialog_pin_network_title)
        },
        text = {
            Text(AppStrings.dialog_pin_selected_network_devices.format(count.toString()))
        },
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(AppStrings.dialog_action_pin)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text(AppStrings.dialog_action_cancel)
            }
        },
    )
}
