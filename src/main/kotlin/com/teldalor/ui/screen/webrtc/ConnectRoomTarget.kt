/*
 * Connects the device to a room target, replacing an Official target with the profile that
 * roomState returns for its roomId. If that lookup gives null, it shows a failure snackbar instead
 * of connecting.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.material3.SnackbarHostState

import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.WebRtcRoomState

import strings.AppStrings

internal suspend fun connectRoomTarget(
    target: WebRtcRoomProfile,
    roomState: WebRtcRoomState,
    snackbarHostState: SnackbarHostState,
    deviceState: DeviceState
) {
    // Official rooms are re-fetched so the connection uses the current profile
    val resolvedProfile = if (target.source == WebRtcRoomSource.Official) {
        roomState.getOfficialRoom(target.roomId)
    } else {
        target
    }

    // Only the Official lookup can give null here, since any other target is used as passed.
    if (resolvedProfile == null) {
        snackbarHostState.showLatestSnackbar(
            AppStrings.ui_failed_load_webrtc_room_arg0.format(AppStrings.ui_operation_failed_please_try_again_later)
        )
        return
    }

    deviceState.connectWebRtcRoom(resolvedProfile)
}
