/*
 * Reloads the official rooms through the room state, passing force as true.
 */
package com.teldalor.ui.screen.webrtc

import com.teldalor.ui.state.main.WebRtcRoomState

private suspend fun loadOfficialRoomsRefreshAlt(roomState: WebRtcRoomState) {
    roomState.loadOfficialRooms(force = true)
}
