package com.teldalor.service.webrtc

import com.teldalor.data.main.webrtc.WebRtcRoomInput
import com.teldalor.data.main.webrtc.toWebRtcConfigResult
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.websocket.close
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import strings.AppStrings

/** A connection test's outcome; [message] tells why it failed. */
data class WebRtcRoomConnectionTestResult(val ok: Boolean, val message: String? = null)

/** Tests a room's signaling server: opens its WebSocket (`ws://` or `wss://`) and closes it again. */
class WebRtcRoomConnectionTester {
    /** Tests the signaling server of [input]; a bad URL or room id fails without a connect. */
    suspend fun test(input: WebRtcRoomInput): WebRtcRoomConnectionTestResult = toWebRtcConfigResult(input.normalized()).fold(
        onSuccess = { testWebSocketConnection(it.wssUrl, it.headers) },
        onFailure = { WebRtcRoomConnectionTestResult(false, it.message) },
    )

    /** Opens the WebSocket [wssUrl] with [headers] within 10 seconds. */
    suspend fun testWebSocketConnection(wssUrl: String, headers: Map<String, String>): WebRtcRoomConnectionTestResult =
        HttpClient(CIO) { install(WebSockets) }.use { client ->
            try {
                withTimeout(TIMEOUT_MILLIS) {
                    client.webSocketSession(wssUrl) { headers.forEach { (key, value) -> header(key, value) } }.close()
                }
                WebRtcRoomConnectionTestResult(true)
            } catch (e: TimeoutCancellationException) {
                WebRtcRoomConnectionTestResult(false, AppStrings.webrtc_test_failed_arg0.format(AppStrings.webrtc_test_timed_out))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                WebRtcRoomConnectionTestResult(false, AppStrings.webrtc_test_failed_arg0.format(e.message ?: e.javaClass.simpleName))
            }
        }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000L
    }
}
