package com.teldalor.ui.screen.webrtc

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.WebRtcRoomState
import kotlinx.coroutines.launch

/**
 * Screen for managing WebRTC rooms: filtering the list, multi-selecting rooms, and running
 * connect, disconnect, delete and token actions on the selection.
 */
internal object WebRtcRoomManageScreen : AppScreenRoute {

    /**
     * The top bar shows select-all in selection mode, and the filter and select buttons otherwise.
     */
    @Composable
    private fun topBar(
        selectionMode: androidx.compose.runtime.MutableState<Boolean>,
        selectedRoomKeys: androidx.compose.runtime.MutableState<Set<String>>,
        navigator: AppNavigator,
        allVisibleSelected: Boolean,
        filteredRoomKeys: Set<String>,
        hasActiveFilter: Boolean,
        searchDraft: androidx.compose.runtime.MutableState<String>,
        searchQuery: androidx.compose.runtime.MutableState<String>,
        connectionFilterDraft: androidx.compose.runtime.MutableState<RoomConnectionFilter>,
        connectionFilter: androidx.compose.runtime.MutableState<RoomConnectionFilter>,
        pinFilterDraft: androidx.compose.runtime.MutableState<RoomPinFilter>,
        pinFilter: androidx.compose.runtime.MutableState<RoomPinFilter>,
        showFilterSheet: androidx.compose.runtime.MutableState<Boolean>,
        filteredRooms: List<WebRtcRoomProfile>,
        activeFilterCount: Int
    ) {
        TopAppBar(
            title = { topBarTitle(selectionMode, selectedRoomKeys) },
            navigationIcon = { topBarNavigation(selectionMode, selectedRoomKeys, navigator) },
            actions = {
                if (selectionMode.value) {
                    TextButton(
                        onClick = {
                            toggleSelectAll(
                                allVisibleSelected = allVisibleSelected,
                                filteredRoomKeys = filteredRoomKeys,
                                selectionMode = selectionMode,
                                selectedRoomKeys = selectedRoomKeys
                            )
                        },
                        enabled = filteredRoomKeys.isNotEmpty()
                    ) {
                        selectAllLabel(allVisibleSelected)
                    }
                } else {
                    if (hasActiveFilter) {
                        // With any filter active the filter button switches to a tonal style
                        // carrying the active-filter count, so a narrowed list is visible at a
                        // glance.
                        FilledTonalIconButton(
                            onClick = {
                                openFilterSheet(
                                    searchQuery = searchQuery,
                                    searchDraft = searchDraft,
                                    connectionFilter = connectionFilter,
                                    connectionFilterDraft = connectionFilterDraft,
                                    pinFilter = pinFilter,
                                    pinFilterDraft = pinFilterDraft,
                                    showFilterSheet = showFilterSheet
                                )
                            }
                        ) {
                            filterBadge(activeFilterCount = activeFilterCount)
                        }
                    } else {
                        IconButton(
                            onClick = {
                                openFilterSheet(
                                    searchQuery = searchQuery,
                                    searchDraft = searchDraft,
                                    connectionFilter = connectionFilter,
                                    connectionFilterDraft = connectionFilterDraft,
                                    pinFilter = pinFilter,
                                    pinFilterDraft = pinFilterDraft,
                                    showFilterSheet = showFilterSheet
                                )
                            }
                        ) {
                            Icon(
                                imageVector = Icons.Filled.FilterList,
                                contentDescription = AppLt("Filter")
                            )
                        }
                    }

                    // Selection mode can only be entered when the filtered list has rooms, so the
                    // batch bar never opens on an empty list.
                    if (filteredRooms.isNotEmpty()) {
                        IconButton(onClick = { selectionMode.value = true }) {
                            Icon(
                                imageVector = Icons.Filled.CheckBox,
                                contentDescription = AppLt("Select")
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Builds the batch action bar for the selected rooms; each action works on the selectedRooms
     * list passed in by the caller.
     */
    @Composable
    private fun bottomBar(
        selectedRooms: List<WebRtcRoomProfile>,
        visibleSource: WebRtcRoomSource,
        scope: kotlinx.coroutines.CoroutineScope,
        roomState: WebRtcRoomState,
        selectionMode: androidx.compose.runtime.MutableState<Boolean>,
        selectedRoomKeys: androidx.compose.runtime.MutableState<Set<String>>,
        activeConfig: androidx.compose.runtime.State<WebRtcConfig?>,
        connectionStatus: androidx.compose.runtime.State<WebRtcConnectionStatus?>,
        deviceState: DeviceState,
        pendingConnectRoom: androidx.compose.runtime.MutableState<WebRtcRoomProfile?>,
        snackbarHostState: SnackbarHostState
    ) {
        // The batch bar exists only in selection mode; outside it this composable emits nothing.
        if (selectionMode.value) {
            WebRtcRoomBatchBottomBar(
                hasSelection = selectedRooms.isNotEmpty(),
                singleSelected = selectedRooms.size == 1,
                savedMode = visibleSource == WebRtcRoomSource.Other,
                onToken = {
                    // Only acts when exactly one room is selected
                    selectedRooms.singleOrNull()?.let { room ->
                        pendingConnectRoom.value = room
                    }
                },
                onConnect = {
                    scope.launch {
                        // Connect, disconnect and delete run in the screen's coroutine scope so
                        // the suspending room and snackbar calls outlive the click; the helpers
                        // also receive the selection state to change it once the action finishes.
                        connectSelectedRooms(
                            roomState = roomState,
                            selectedRooms = selectedRooms,
                            snackbarHostState = snackbarHostState,
                            selectionMode = selectionMode,
                            selectedRoomKeys = selectedRoomKeys
                        )
                    }
                },
                onDisconnect = {
                    scope.launch {
                        disconnectSelectedRooms(
                            roomState = roomState,
                            selectedRooms = selectedRooms,
                            snackbarHostState = snackbarHostState,
                            selectionMode = selectionMode,
                            selectedRoomKeys = selectedRoomKeys
                        )
                    }
                },
                onDelete = {
                    val targets = selectedRooms.toList()
                    if (targets.isNotEmpty()) {
                        scope.launch {
                            deleteSelectedRooms(
                                snackbarHostState = snackbarHostState,
                                rooms = targets,
                                deviceState = deviceState,
                                roomState = roomState,
                                activeConfig = activeConfig,
                                connectionStatus = connectionStatus,
                                selectionMode = selectionMode,
                                selectedRoomKeys = selectedRoomKeys
                            )
                        }
                    }
                }
            )
        }
    }
}
