/*
 * Has roomState load its persisted state, with no other work.
 */
package com.teldalor.ui.screen.webrtc

import com.teldalor.ui.state.main.WebRtcRoomState

internal suspend fun loadPersistedRoomState(
    roomState: WebRtcRoomState
) {
    roomState.loadPersisted()
}
