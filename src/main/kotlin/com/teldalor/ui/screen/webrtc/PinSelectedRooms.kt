/*
 * Wraps the screen's shared batch helper so callers can pin a selection without passing the flag,
 * forwarding every argument in its declared order.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.ui.state.main.WebRtcRoomState

/**
 * Pins every selected room through the shared batch helper; true requests pinning.
 */
internal suspend fun pinSelectedRooms(
    roomState: WebRtcRoomState,
    selectedRooms: List<WebRtcRoomProfile>,
    snackbarHostState: SnackbarHostState,
    selectionMode: MutableState<Boolean>,
    selectedRoomKeys: MutableState<Set<String>>
) {
    // The same MutableState objects are passed on, so any change the helper makes to selection
    // mode or selected keys is seen by the caller; since the function is suspend, it must be
    // called from a coroutine.
    WebRtcRoomManageScreen.performBatchPinned(
        roomState,
        selectedRooms,
        snackbarHostState,
        selectionMode,
        selectedRoomKeys,
        true
    )
}
