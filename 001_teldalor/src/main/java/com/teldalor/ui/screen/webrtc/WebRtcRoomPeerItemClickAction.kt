/*
 * Lists the two actions a click on a room peer item can request.
 */
package com.teldalor.ui.screen.webrtc

enum class WebRtcRoomPeerItemClickAction { Connect, Disconnect }
