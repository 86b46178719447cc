/*
 * Loads the official rooms through the room state with force set to true.
 */
package com.teldalor.ui.screen.webrtc

import com.teldalor.ui.state.main.WebRtcRoomState

internal suspend fun loadOfficialRoomsRefresh(roomState: WebRtcRoomState) {
    roomState.loadOfficialRooms(force = true)
}
