package com.teldalor.ui.screen.webrtc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.data.main.webrtc.isBusy
import com.teldalor.data.main.webrtc.matchesActiveConfig
import com.teldalor.service.webrtc.models.WebRtcConfig
import com.teldalor.service.webrtc.models.WebRtcConnectionStatus
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.WebRtcRoomState
import strings.AppStrings

class WebRtcRoomManageScreen : AppScreenRoute {

    companion object {
        private suspend fun deleteRooms(
            deviceState: DeviceState,
            roomState: WebRtcRoomState,
            snackbarHostState: SnackbarHostState,
            activeConfigDelegate: State<WebRtcConfig>,
            connectionStatusDelegate: State<WebRtcConnectionStatus>,
            selectionModeDelegate: MutableState<Boolean>,
            selectedRoomKeysDelegate: MutableState<Set<String>>,
            roomsToDelete: List<WebRtcRoomProfile>
        ) {
            // Drop the live connection first if one of the deleted rooms is the one in use.
            val connectedRoomDeleted = roomsToDelete.any { room ->
                room.matchesActiveConfig(getActiveConfig(activeConfigDelegate))
            }
            // Disconnecting only when the status is busy avoids calling disconnect on an idle
            // connection; the room check and the status check are both needed, so deleting an
            // inactive room never drops an unrelated live session.
            if (connectedRoomDeleted && getConnectionStatus(connectionStatusDelegate).isBusy()) {
                deviceState.disconnectWebRtcRoom()
            }

            // The snackbar reports the count returned by the state, not roomsToDelete.size, so
            // rooms that were not actually removed are not counted; zero falls through to the "no
            // rooms deleted" message.
            val deletedCount = roomState.deleteRooms(roomsToDelete)
            // Selection is cleared after the delete so the selected keys never point at rooms that
            // no longer exist, and selection mode ends even when nothing was deleted.
            contentClearSelection(selectionModeDelegate, selectedRoomKeysDelegate)
            val message = if (deletedCount > 0) {
                AppStrings.ui_arg0_items_deleted.format(deletedCount.toString())
            } else {
                AppStrings.ui_no_rooms_deleted
            }
            snackbarHostState.showLatestSnackbar(message)
        }

        private suspend fun deleteRoom(
            deviceState: DeviceState,
            roomState: WebRtcRoomState,
            snackbarHostState: SnackbarHostState,
            activeConfigDelegate: State<WebRtcConfig>,
            connectionStatusDelegate: State<WebRtcConnectionStatus>,
            room: WebRtcRoomProfile
        ) {
            // Same rule as the bulk delete: the live connection is torn down before the profile it
            // was built from disappears, and only when that profile is the active one and the link
            // is busy.
            if (room.matchesActiveConfig(getActiveConfig(activeConfigDelegate)) && getConnectionStatus(connectionStatusDelegate).isBusy()) {
                deviceState.disconnectWebRtcRoom()
            }
            roomState.deleteRoom(room)
            snackbarHostState.showLatestSnackbar(AppStrings.ui_arg0_deleted.format(room.name))
        }

        @Composable
        private fun selectionTitle(
            selectionModeDelegate: MutableState<Boolean>,
            selectedRoomKeysDelegate: MutableState<Set<String>>
        ) {
            Text(
                text = if (isSelectionMode(selectionModeDelegate)) {
                    AppStrings.ui_arg0_items_selected.format(getSelectedRoomKeys(selectedRoomKeysDelegate).size.toString())
                } else {
                    AppStrings.ui_cross_network_management
                }
            )
        }

        @Composable
        private fun navigationButton(
            selectionModeDelegate: MutableState<Boolean>,
            selectedRoomKeysDelegate: MutableState<Set<String>>,
            navigator: AppNavigator
        ) {
            IconButton(
                onClick = {
                    if (isSelectionMode(selectionModeDelegate)) {
                        contentClearSelection(selectionModeDelegate, selectedRoomKeysDelegate)
                    } else {
                        navigator.pop()
                    }
                }
            ) {
                Icon(
                    imageVector = if (isSelectionMode(selectionModeDelegate)) {
                        Icons.Default.Close
                    } else {
                        Icons.AutoMirrored.Filled.ArrowBack
                    },
                    contentDescription = null
                )
            }
        }

        private fun toggleSelectAll(
            allVisibleSelected: Boolean,
            filteredRoomKeys: Set<String>,
            selectionModeDelegate: MutableState<Boolean>,
            selectedRoomKeysDelegate: MutableState<Set<String>>
        ) {
            // When every visible room is already selected, the button acts as "deselect all" and
            // also leaves selection mode, matching the label chosen in selectAllLabel.
            if (allVisibleSelected) {
                contentClearSelection(selectionModeDelegate, selectedRoomKeysDelegate)
            } else {
                setSelectionMode(selectionModeDelegate, true)
                // This replaces the selection with the filtered keys rather than adding to it, so
                // rooms hidden by the current filter end up unselected.
                setSelectedRoomKeys(selectedRoomKeysDelegate, filteredRoomKeys)
            }
        }
    }
}

@Composable
private fun WebRtcRoomManageScreen.Companion.selectAllLabel(
    textButtonScope: RowScope,
    allVisibleSelected: Boolean
) {
    with(textButtonScope) {
        Text(
            text = if (allVisibleSelected) AppStrings.ui_deselect_all else AppStrings.ui_select_all
        )
    }
}

@Composable
private fun WebRtcRoomManageScreen.Companion.searchIcon(activeFilterCount: Int) {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = AppStrings.ui_search_filter_rooms_current_arg0_conditions.format(activeFilterCount.toString())
    )
}
