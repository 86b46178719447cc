/*
 * Tests a WebSocket connection for a room input and shows the result in a snackbar. A valid config
 * is probed at its WSS URL with its headers, while a config error shows its own message or a
 * fallback text.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.data.main.webrtc.WebRtcRoomInput
import com.teldalor.data.main.webrtc.toWebRtcConfigResult
import com.teldalor.service.webrtc.WebRtcRoomConnectionTester
import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

internal suspend fun runWebRtcConnectionTest(
    normalizedInput: WebRtcRoomInput,
    snackbarHostState: SnackbarHostState,
    isTestingWebSocket: MutableState<Boolean>,
    connectionTester: WebRtcRoomConnectionTester
) {
    isTestingWebSocket.value = true
    val message = try {
        toWebRtcConfigResult(normalizedInput).fold(
            onSuccess = { config ->
                webRtcRoomConnectionTestMessage(
                    connectionTester.testWebSocketConnection(config.wssUrl, config.headers)
                )
            },
            onFailure = { throwable ->
                throwable.message ?: AppStrings.ui_webrtc_connection_parameters_not_available
            }
        )
    } finally {
        // Runs even when the config step or the probe throws, so an exception does not leave the
        // testing flag set.
        isTestingWebSocket.value = false
    }
    showLatestSnackbar(snackbarHostState, message)
}
