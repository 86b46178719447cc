/*
 * Lists saved WebRTC rooms for management, keeping the selection, the committed search and
 * filters, and their unapplied drafts as remembered Compose state inside Content. The filter sheet
 * edits only the draft values, and its apply callback copies them into the committed values,
 * trimming the search text. Choosing a room to connect stores it as pending, which shows a
 * confirmation dialog. Confirming clears that pending room, leaves selection mode if it was on,
 * and starts the connection in a coroutine using the room and device state the screen was built
 * with.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.WebRtcRoomState
import kotlinx.coroutines.launch

/**
 * Both state holders are kept only to be handed to connectWebRtcRoom when a connection is
 * confirmed.
 */
class WebRtcRoomManageScreen(
    private val roomState: WebRtcRoomState,
    private val deviceState: DeviceState
) : AppScreenRoute {

    @Composable
    override fun Content() {
        var selectionMode by remember { mutableStateOf(false) }
        // Rooms are tracked by string key in an immutable set, so each change assigns a new set
        // and triggers recomposition.
        var selectedRoomKeys by remember { mutableStateOf(setOf<String>()) }
        var showFilterSheet by remember { mutableStateOf(false) }
        var pendingConnectRoom by remember { mutableStateOf<WebRtcRoomProfile?>(null) }
        var searchQuery by remember { mutableStateOf("") }
        var connectionFilter by remember { mutableStateOf(WebRtcRoomConnectionFilter.ALL) }
        var pinFilter by remember { mutableStateOf(WebRtcRoomPinFilter.ALL) }
        // Drafts stay separate from the committed values, so closing the sheet without applying
        // keeps the filters that were already in force.
        var searchDraft by remember { mutableStateOf("") }
        var connectionFilterDraft by remember { mutableStateOf(WebRtcRoomConnectionFilter.ALL) }
        var pinFilterDraft by remember { mutableStateOf(WebRtcRoomPinFilter.ALL) }
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()

        // Empties the keys and turns selection mode off together, so the mode is never left on
        // with leftover keys.
        fun clearSelection() {
            selectedRoomKeys = emptySet()
            selectionMode = false
        }

        if (showFilterSheet) {
            WebRtcRoomFilterSheet(
                searchQuery = searchDraft,
                onSearchQueryChange = { searchDraft = it },
                connectionFilter = connectionFilterDraft,
                onConnectionFilterChange = { connectionFilterDraft = it },
                pinFilter = pinFilterDraft,
                onPinFilterChange = { pinFilterDraft = it },
                onApply = {
                    // Commit the drafted search and filters, then close the sheet.
                    searchQuery = searchDraft.trim()
                    connectionFilter = connectionFilterDraft
                    pinFilter = pinFilterDraft
                    showFilterSheet = false
                },
                onDismissRequest = { showFilterSheet = false }
            )
        }

        // The dialog stays up while a room is pending, and dismissing it only clears that room.
        pendingConnectRoom?.let { room ->
            AlertDialog(
                onDismissRequest = { pendingConnectRoom = null },
                text = {
                    Text(
                        webRtcRoomConnectConfirmMessage(
                            room.name,
                            room.wssUrl,
                            room.roomId,
                            room.source
                        )
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val target = room
                            val shouldClearSelection = selectionMode
                            pendingConnectRoom = null
                            if (shouldClearSelection) {
                                // Runs after the pending room is cleared, using the mode captured
                                // before the click changed any state.
                                clearSelection()
                            }
                            scope.launch {
                                // The scope is tied to this composition, so the connect call is
                                // cancelled if the screen leaves composition.
                                connectWebRtcRoom(target, roomState, snackbarHostState, deviceState)
                            }
                        }
                    ) {
                        Text("Connect")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingConnectRoom = null }) {
                        Text("Cancel")
                    }
                }
            )
        }
    }
}
