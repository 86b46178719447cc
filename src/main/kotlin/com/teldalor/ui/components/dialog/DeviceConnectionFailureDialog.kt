/*
 * Turns an HTTP device connection failure into an alert dialog, or into an immediate dismissal
 * when the failure matches no known case. buildHttpDeviceConnectionFailureDialogOrNull checks the
 * error for one of two certificate fingerprint mismatch messages and builds a
 * DeviceConnectionFailureDialogState. HttpDeviceConnectionFailureDialog renders that state and
 * routes its confirm action to the caller's dismiss or trust callback.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.teldalor.service.data.SocketDevice
import com.teldalor.service.http.tls.DEVICE_CERTIFICATE_FINGERPRINT_MISMATCH_MESSAGE
import com.teldalor.service.http.tls.SERVER_CERTIFICATE_FINGERPRINT_MISMATCH_MESSAGE
import com.teldalor.service.http.tls.containsMessage
import com.teldalor.ui.state.main.HttpDeviceConnectionFailure
import strings.AppStrings

fun buildHttpDeviceConnectionFailureDialogOrNull(
    device: SocketDevice,
    error: Throwable
): DeviceConnectionFailureDialogState? {
    val deviceName = device.name.ifBlank { AppStrings.ui_unknown_device }
    val endpoint = if (device.host.isBlank()) {
        AppStrings.ui_unknown_address
    } else {
        "${device.host}:${device.httpsPort}"
    }

    return when {
        // Checked first, so an error carrying both mismatch messages gets this branch and its
        // trust option.
        error.containsMessage(DEVICE_CERTIFICATE_FINGERPRINT_MISMATCH_MESSAGE) -> {
            DeviceConnectionFailureDialogState(
                title = AppStrings.ui_device_authentication_failed,
                message = AppStrings.ui_unable_connect_arg0_arg1_device_certificate_fingerprint_has_changed.format(deviceName, endpoint) + AppStrings.ui_please_confirm_that_this_same_trusted_device_before_trusting,
                confirmText = AppStrings.ui_trust_connect,
                dismissText = AppStrings.ui_cancel,
                confirmAction = DeviceConnectionFailureDialogAction.TrustNewCertificate
            )
        }

        error.containsMessage(
            SERVER_CERTIFICATE_FINGERPRINT_MISMATCH_MESSAGE
        ) -> {
            // No confirmAction or dismissText is passed here, so the state's defaults apply and no
            // trust choice is offered.
            DeviceConnectionFailureDialogState(
                title = AppStrings.ui_device_authentication_failed,
                message = AppStrings.ui_unable_connect_arg0_arg1_arg2.format(deviceName, endpoint, SERVER_CERTIFICATE_FINGERPRINT_MISMATCH_MESSAGE) + AppStrings.ui_please_confirm_that_other_party_s_device_trustworthy_then
            )
        }

        else -> null
    }
}

@Composable
fun HttpDeviceConnectionFailureDialog(
    failure: HttpDeviceConnectionFailure,
    onDismiss: () -> Unit,
    onTrustNewCertificate: () -> Unit
) {
    val dialogState = buildHttpDeviceConnectionFailureDialogOrNull(
        device = failure.device,
        error = failure.error
    ) ?: run {
        // No dialog applies to this failure, so dismiss it right away.
        LaunchedEffect(failure) {
            // Keyed on failure, so onDismiss runs once per distinct failure rather than on every
            // recomposition.
            onDismiss()
        }
        // Returning skips the AlertDialog entirely for unmatched failures.
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = when (dialogState.confirmAction) {
                    // The when is exhaustive over the action type, so a new action needs a branch
                    // here.
                    DeviceConnectionFailureDialogAction.Dismiss -> onDismiss
                    DeviceConnectionFailureDialogAction.TrustNewCertificate -> onTrustNewCertificate
                }
            ) {
                Text(dialogState.confirmText)
            }
        },
        dismissButton = dialogState.dismissText?.let { dismissText ->
            {
                TextButton(onClick = onDismiss) {
                    Text(dismissText)
                }
            }
        },
        title = {
            Text(dialogState.title)
        },
        text = {
            Text(dialogState.message)
        }
    )
}
