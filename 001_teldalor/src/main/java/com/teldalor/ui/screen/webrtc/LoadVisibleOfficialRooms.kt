/*
 * Refreshes official rooms only when that source is visible, but first moves a logged-out user
 * whose selection is Official over to Other and returns without loading.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.runtime.MutableState

import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.ui.state.main.WebRtcRoomState

internal suspend fun loadVisibleOfficialRooms(
    loggedIn: Boolean,
    visibleSource: WebRtcRoomSource,
    roomState: WebRtcRoomState,
    selectedSource: MutableState<WebRtcRoomSource>
) {
    // Official rooms are only available when logged in
    if (!loggedIn && selectedSource.value == WebRtcRoomSource.Official) {
        selectedSource.value = WebRtcRoomSource.Other
        return
    }
    // Checks the visible source, not the selected one.
    if (visibleSource == WebRtcRoomSource.Official) {
        roomState.loadOfficialRooms(true)
    }
}
