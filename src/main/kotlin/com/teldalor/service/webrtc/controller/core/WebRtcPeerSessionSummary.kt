package com.teldalor.service.webrtc.controller.core

import com.teldalor.data.main.device.DeviceType

/** Another member of the joined room, as the signaling server announced it. */
data class WebRtcPeer(val id: String, val name: String, val deviceType: DeviceType = DeviceType.JVM)

/**
 * A room peer's session: In the room only, Connecting (peer connection and pairing), Connected
 * (its files are a device), or Failed.
 */
enum class WebRtcPeerSessionState { InRoom, Connecting, Connected, Failed }

/** One room peer and its session, for the room's device list. */
data class WebRtcPeerSessionSummary(
    val peer: WebRtcPeer,
    val state: WebRtcPeerSessionState = WebRtcPeerSessionState.InRoom,
    val error: String? = null,
)
