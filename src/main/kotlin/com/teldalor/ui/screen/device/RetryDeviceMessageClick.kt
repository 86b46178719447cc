/*
 * Handles a retry click by marking the message as retrying, asking deviceState to retry it in
 * scope, then clearing the mark and showing a snackbar on failure.
 */
package com.teldalor.ui.screen.device

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.service.message.DeviceMessageEndpointIdentity
import com.teldalor.service.message.DeviceStoredMessage
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RetryDeviceMessageClick(
    private val activeEndpoint: DeviceMessageEndpointIdentity?,
    private val message: DeviceStoredMessage,
    private val scope: CoroutineScope,
    private val retryingMessageIds: MutableState<Set<String>>,
    private val deviceState: DeviceState,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // With no active endpoint the click does nothing, so no ID is added to the retrying set.
        val endpoint = activeEndpoint ?: return
        retryingMessageIds.value = retryingMessageIds.value + message.messageId
        scope.launch {
            val result = deviceState.retryDeviceMessage(endpoint, message.messageId)
            // Removed once the retry returns, whether it succeeded or failed, before any snackbar
            // is shown.
            retryingMessageIds.value = retryingMessageIds.value - message.messageId
            result.onFailure { error ->
                snackbarHostState.showLatestSnackbar(error.deviceMessageFailureText())
            }
        }
    }
}
