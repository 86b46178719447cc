/*
 * Saves an edited WebRTC room. A screen without a room adds a new one, and otherwise the existing
 * room is updated with the normalized input.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.material3.SnackbarHostState

import com.teldalor.data.main.webrtc.WebRtcRoomInput
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.WebRtcRoomState

import strings.AppStrings

internal suspend fun saveWebRtcRoom(
    screen: WebRtcRoomEditScreen,
    roomState: WebRtcRoomState,
    normalizedInput: WebRtcRoomInput,
    navigator: AppNavigator,
    snackbarHostState: SnackbarHostState
) {
    val saved = if (screen.room == null) {
        // A null result from addRoom counts as a failed save.
        roomState.addRoom(normalizedInput) != null
    } else {
        roomState.updateRoom(screen.room, normalizedInput)
    }
    // On success the edit page is left; on failure it stays and shows a retry message.
    if (saved) {
        navigator.pop()
    } else {
        showLatestSnackbar(snackbarHostState, AppStrings.ui_operation_failed_please_try_again_later)
    }
}
