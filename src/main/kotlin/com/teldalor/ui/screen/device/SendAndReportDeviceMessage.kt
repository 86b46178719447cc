/*
 * Sends body to endpoint through deviceState, then clears the sending flag; success empties the
 * draft, and failure shows a snackbar with the error text.
 */
package com.teldalor.ui.screen.device

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.service.message.DeviceMessageEndpointIdentity
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.DeviceState

suspend fun sendAndReportDeviceMessage(
    deviceState: DeviceState,
    endpoint: DeviceMessageEndpointIdentity,
    body: String,
    snackbarHostState: SnackbarHostState,
    sending: MutableState<Boolean>,
    draft: MutableState<String>
) {
    val result = deviceState.sendDeviceMessage(endpoint, body)
    // Cleared on both outcomes, before the snackbar call suspends.
    sending.value = false
    result
        .onSuccess { draft.value = "" }
        .onFailure { error -> snackbarHostState.showLatestSnackbar(error.deviceMessageFailureText()) }
}
