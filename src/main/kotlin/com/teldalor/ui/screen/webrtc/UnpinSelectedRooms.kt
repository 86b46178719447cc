/*
 * Wraps the screen's shared batch helper so callers can unpin a selection without passing the
 * flag, forwarding every argument in its declared order.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.ui.state.main.WebRtcRoomState

/**
 * Unpins every selected room through the shared batch helper; false requests unpinning.
 */
internal suspend fun unpinSelectedRooms(
    roomState: WebRtcRoomState,
    selectedRooms: List<WebRtcRoomProfile>,
    snackbarHostState: SnackbarHostState,
    selectionMode: MutableState<Boolean>,
    selectedRoomKeys: MutableState<Set<String>>
) {
    // The flag is the only difference from the pin path. The caller's own state holders go through
    // unchanged, so the helper's writes to selection mode or selected keys reach the caller, and a
    // coroutine must make the call.
    WebRtcRoomManageScreen.performBatchPinned(
        roomState,
        selectedRooms,
        snackbarHostState,
        selectionMode,
        selectedRoomKeys,
        false
    )
}
