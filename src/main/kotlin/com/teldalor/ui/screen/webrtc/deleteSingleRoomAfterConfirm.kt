/*
 * Asks the user to confirm deleting one room through a snackbar that has a delete action and a
 * dismiss button. The room goes to WebRtcRoomManageScreen.deleteRoom only when the user confirms.
 * The active config and connection status states are passed through to that delete step, and
 * unlike the batch path no selection state is involved.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.State

import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.service.webrtc.models.WebRtcConfig
import com.teldalor.service.webrtc.models.WebRtcConnectionStatus
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.WebRtcRoomState

// The room is only deleted once the user confirms through the snackbar action.
internal suspend fun deleteSingleRoomAfterConfirm(
    snackbarHostState: SnackbarHostState,
    room: WebRtcRoomProfile,
    deviceState: DeviceState,
    roomState: WebRtcRoomState,
    activeConfig: State<WebRtcConfig?>,
    connectionStatus: State<WebRtcConnectionStatus>,
) {
    // The message names the room, and the call suspends until the snackbar closes.
    val actionResult =
        snackbarHostState.showLatestSnackbar(
            message = webRtcRoomDeleteConfirmMessage(room.name),
            actionLabel = webRtcRoomDeleteActionLabel,
            withDismissAction = true,
            duration = SnackbarDuration.Short,
        )
    // Any other result, such as a dismissal or a timeout, deletes nothing.
    if (actionResult == SnackbarResult.ActionPerformed) {
        WebRtcRoomManageScreen.deleteRoom(
            deviceState = deviceState,
            roomState = roomState,
            snackbarHostState = snackbarHostState,
            activeConfigDelegate = activeConfig,
            connectionStatusDelegate = connectionStatus,
            room = room,
        )
    }
}
