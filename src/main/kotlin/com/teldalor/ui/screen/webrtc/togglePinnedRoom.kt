/*
 * Toggles a room's pinned state in the room state, using the room's id as the key.
 */
package com.teldalor.ui.screen.webrtc

import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.ui.state.main.WebRtcRoomState

internal suspend fun togglePinnedRoom(
    roomState: WebRtcRoomState,
    room: WebRtcRoomProfile,
) {
    roomState.togglePinned(room.id)
}
