/*
 * Loads the official rooms through the room state with force set to false.
 */
package com.teldalor.ui.screen.webrtc

import com.teldalor.ui.state.main.WebRtcRoomState

private suspend fun loadOfficialRoomsNoRefresh(roomState: WebRtcRoomState) {
    roomState.loadOfficialRooms(force = false)
}
