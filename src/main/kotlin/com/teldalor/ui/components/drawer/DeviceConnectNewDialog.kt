/*
 * Provides a confirm dialog for a newly found device and a window-level host that drives it from
 * DeviceState. The host watches two flows, a pending new device and a connection failure, and
 * shows a dialog for each one that is not null. Every button first clears or consumes the related
 * state and then starts the connect work in the composable's coroutine scope.
 */
package com.teldalor.ui.components.drawer

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.components.dialog.HttpDeviceConnectionFailureDialog
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Asks whether to connect to the newly found [device].
 */
@Composable
fun DeviceConnectNewDialog(device: SocketDevice, onConnect: () -> Unit, onDismiss: () -> Unit) {
    // Connecting and cancelling are left entirely to the caller; this dialog only shows the
    // device's name and host.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppStrings.ui_connect_new_device) },
        text = { Text(AppStrings.ui_connect_arg0_arg1.format(device.name, device.host)) },
        confirmButton = { TextButton(onClick = onConnect) { Text(AppStrings.ui_connect) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
    )
}

/**
 * The window-level device dialogs: confirm a new device ([DeviceState.pendingConnectNewDevice])
 * and a failed connect ([DeviceState.connectionFailure], Trust & connect re-pins and connects).
 */
@Composable
fun DeviceDialogsHost() {
    val deviceState = koinInject<DeviceState>()
    val scope = rememberCoroutineScope()
    val pending by deviceState.pendingConnectNewDevice.collectAsState()
    val failure by deviceState.connectionFailure.collectAsState()
    // The pending device is consumed before the connect starts, so the dialog closes at once.
    // runCatching drops any error the connect throws, leaving failure reporting to DeviceState.
    pending?.let { device ->
        DeviceConnectNewDialog(
            device,
            onConnect = {
                deviceState.consumeConnectNewDevice()
                scope.launch { runCatching { deviceState.confirmNewDeviceConnection(device, isAuto = false) } }
            },
            onDismiss = { deviceState.consumeConnectNewDevice() },
        )
    }
    // Dismissing only clears the failure. Trusting the new certificate runs in the background,
    // with its errors swallowed the same way as a normal connect.
    failure?.let {
        HttpDeviceConnectionFailureDialog(
            failure = it,
            onDismiss = deviceState::clearConnectionFailure,
            onTrustNewCertificate = { scope.launch { runCatching { deviceState.trustNewCertificateAndConnect(it) } } },
        )
    }
}
