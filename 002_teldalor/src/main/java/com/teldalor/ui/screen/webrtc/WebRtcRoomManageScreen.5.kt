package com.teldalor.ui.screen.webrtc

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.data.main.webrtc.isBusy
import com.teldalor.data.main.webrtc.matchesActiveConfig
import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.service.webrtc.models.WebRtcConfig
import com.teldalor.service.webrtc.models.WebRtcConnectionStatus
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.WebRtcRoomState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WebRtcRoomManageScreen : AppScreenRoute {

    @Composable
    private fun ContentSnackbarHost(snackbarHostState: SnackbarHostState) {
        SnackbarHost(hostState = snackbarHostState)
    }

    // the add button is hidden while rooms are being selected
    @Composable
    private fun ContentExtendedFab(navigator: AppNavigator, selectionMode: MutableState<Boolean>) {
        // While rooms are being selected the add button is not composed at all, so it cannot be
        // tapped.
        if (!selectionMode.value) {
            ExtendedFloatingActionButton(
                text = { Text(Strings.webrtcRoomFabAdd) },
                icon = { Icon(Icons.Rounded.Add, contentDescription = null) },
                onClick = { navigator.push(WebRtcRoomEditScreen()) },
            )
        }
    }

    private fun onSourceSelected(
        selectedSource: MutableState<WebRtcRoomSource>,
        source: WebRtcRoomSource,
    ) {
        selectedSource.value = source
    }

    /**
     * Uses catalogKey, the same value that selection stores, so a selected room keeps its
     * selection when the filtered list is reordered.
     */
    private fun roomKey(filteredRooms: List<WebRtcRoomProfile>, index: Int): String =
        filteredRooms[index].catalogKey

    @Composable
    private fun LazyGridItemScope.RoomGridItem(
        filteredRooms: List<WebRtcRoomProfile>,
        selectedRoomKeys: MutableState<Set<String>>,
        navigator: AppNavigator,
        scope: CoroutineScope,
        activeConfig: State<WebRtcConfig>,
        connectionStatus: State<WebRtcConnectionStatus>,
        deviceState: DeviceState,
        roomState: WebRtcRoomState,
        selectionMode: MutableState<Boolean>,
        peerSessionStates: State<List<*>>,
        lastError: State<String?>,
        snackbarHostState: SnackbarHostState,
        pendingConnectRoom: MutableState<WebRtcRoomProfile?>,
        index: Int,
    ) {
        val profile = filteredRooms[index]
        val isActive = profile.matchesActiveConfig(activeConfig.value)
        // A room counts as connected only when it matches the active config and the shared status
        // is busy, so other rooms never show the global status as their own.
        val isConnected = isActive && connectionStatus.value.isBusy
        // Selection is matched by catalogKey, so two profiles with the same key are selected or
        // cleared together.
        val isSelected = profile.catalogKey in selectedRoomKeys.value
        val inSelectionMode = selectionMode.value
        val connStatus = connectionStatus.value
        // peer count and last error only belong to the active room
        val peerSessions = if (isActive) peerSessionStates.value else emptyList()
        val roomError = if (isActive) lastError.value else null

        WebRtcRoomListContent(
            profile = profile,
            selected = isSelected,
            inSelectionMode = inSelectionMode,
            connectionStatus = connStatus,
            isActive = isActive,
            isConnected = isConnected,
            connectedPeerCount = peerSessions.size,
            lastRoomError = roomError,
            onToggleSelection = { toggleSelection(selectedRoomKeys, profile.catalogKey) },
            onEdit = { navigator.push(WebRtcRoomEditScreen(profile)) },
            onConnect = {
                scope.launch {
                    // Runs in the passed scope, so the connect attempt is not tied to this grid
                    // item and goes on after the item leaves the grid.
                    connectOrAutoPin(
                        snackbarHostState = snackbarHostState,
                        profile = profile,
                        deviceState = deviceState,
                        roomState = roomState,
                        activeConfig = activeConfig,
                        connectionStatus = connectionStatus,
                    )
                }
            },
            onRoomState = { scope.launch { syncRoomState(roomState, profile) } },
            onOpenDevices = { navigator.push(WebRtcRoomDevicesScreen()) },
            onDisconnect = { deviceState.disconnectWebRtcRoom() },
            onClick = {
                when {
                    // Selection mode is read at tap time rather than from the captured
                    // inSelectionMode, so a tap right after the mode changes follows the current
                    // mode.
                    selectionMode.value -> toggleSelection(selectedRoomKeys, profile.catalogKey)
                    isConnected -> navigator.push(WebRtcRoomDevicesScreen())
                    else -> {
                        // A tap outside selection mode on a room that is not connected only
                        // records it as pending and does not connect it here.
                        pendingConnectRoom.value = profile
                    }
                }
            },
        )
    }

}
