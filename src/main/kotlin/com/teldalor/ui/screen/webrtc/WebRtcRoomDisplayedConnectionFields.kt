/*
 * Groups the wssUrl and roomId strings into one value.
 */
package com.teldalor.ui.screen.webrtc

internal data class WebRtcRoomDisplayedConnectionFields(
    val wssUrl: String,
    val roomId: String
)
