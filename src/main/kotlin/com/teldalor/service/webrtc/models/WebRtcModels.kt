package com.teldalor.service.webrtc.models

import strings.AppStrings

/** A STUN or TURN server for the peer connections; [username] and [password] only for TURN. */
data class WebRtcIceServer(val url: String, val username: String = "", val password: String = "")

/**
 * What a room connection uses: the signaling server [wssUrl] (with [headers] on its WebSocket),
 * the [roomId] joined there and the ICE servers.
 */
data class WebRtcConfig(
    val wssUrl: String,
    val roomId: String,
    val headers: Map<String, String> = emptyMap(),
    val iceServers: List<WebRtcIceServer> = emptyList(),
)

/** The room connection: none, joining the signaling server, in the room, or failed. */
enum class WebRtcConnectionStatus { Idle, Connecting, Connected, Failed }

/** The status as the room list shows it. */
fun WebRtcConnectionStatus.toRoomDisplayLabel(): String = when (this) {
    WebRtcConnectionStatus.Idle -> AppStrings.ui_not_connected
    WebRtcConnectionStatus.Connecting -> AppStrings.ui_connecting
    WebRtcConnectionStatus.Connected -> AppStrings.ui_connected
    WebRtcConnectionStatus.Failed -> AppStrings.webrtc_status_failed
}
