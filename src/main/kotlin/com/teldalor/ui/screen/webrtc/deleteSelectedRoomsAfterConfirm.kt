/*
 * Asks the user to confirm deleting a batch of rooms through a snackbar that has a delete action
 * and a dismiss button. The batch is handed to WebRtcRoomManageScreen.deleteRooms only when the
 * user confirms. The state holders for the active config, connection status, selection mode and
 * selected keys are passed through unchanged to that delete step.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.service.webrtc.models.WebRtcConfig
import com.teldalor.service.webrtc.models.WebRtcConnectionStatus
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.WebRtcRoomState

// Rooms are only deleted once the user confirms through the snackbar action.
internal suspend fun deleteSelectedRoomsAfterConfirm(
    snackbarHostState: SnackbarHostState,
    roomsToDelete: List<WebRtcRoomProfile>,
    deviceState: DeviceState,
    roomState: WebRtcRoomState,
    activeConfig: State<WebRtcConfig?>,
    connectionStatus: State<WebRtcConnectionStatus>,
    selectionMode: MutableState<Boolean>,
    selectedRoomKeys: MutableState<Set<String>>,
) {
    // The message is built from the list size, so three rooms give the batch message for 3. The
    // call suspends until the snackbar closes and then returns its SnackbarResult.
    val actionResult =
        snackbarHostState.showLatestSnackbar(
            message = webRtcRoomBatchDeleteConfirmMessage(roomsToDelete.size),
            actionLabel = webRtcRoomDeleteActionLabel,
            withDismissAction = true,
            duration = SnackbarDuration.Short,
        )
    // A dismissal or a timeout leaves both the rooms and the current selection untouched.
    if (actionResult == SnackbarResult.ActionPerformed) {
        WebRtcRoomManageScreen.deleteRooms(
            deviceState = deviceState,
            roomState = roomState,
            snackbarHostState = snackbarHostState,
            activeConfigDelegate = activeConfig,
            connectionStatusDelegate = connectionStatus,
            selectionModeDelegate = selectionMode,
            selectedRoomKeysDelegate = selectedRoomKeys,
            roomsToDelete = roomsToDelete,
        )
    }
}
