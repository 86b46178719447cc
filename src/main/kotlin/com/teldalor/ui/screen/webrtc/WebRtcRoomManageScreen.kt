/*
 * Shows a grid of WebRTC rooms from WebRtcRoomState, filtered by search text, connection state,
 * pin state and source, and lets the user multi-select rooms to connect, pin, unpin or delete
 * them. Content keeps all screen state in remembered Compose holders and recomputes the filtered
 * list on every recomposition. It passes the holders themselves, not their values, to topBar,
 * bottomBar and roomListContent, which read and write them through the companion helpers. Filter
 * edits go into draft holders while the filter sheet is open and reach the applied holders only
 * when the sheet's apply action copies them over. Connecting is a two-step flow: an action stores
 * a room in pendingConnectRoom, which shows a confirm dialog, and the dialog's button connects
 * either that room or every selected room.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.data.main.webrtc.isBusy
import com.teldalor.data.main.webrtc.matchesActiveConfig
import com.teldalor.isProAuthenticated
import com.teldalor.service.webrtc.controller.core.WebRtcPeerSessionSummary
import com.teldalor.service.webrtc.models.WebRtcConfig
import com.teldalor.service.webrtc.models.WebRtcConnectionStatus
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.pagestate.PageAppendState
import com.teldalor.ui.components.pagestate.PageRefreshState
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.WebRtcRoomState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Screen for managing WebRTC rooms: filtering the list, multi-selecting rooms, and running
 * connect, pin, unpin and delete actions on the selection.
 */
class WebRtcRoomManageScreen : AppScreenRoute {
    /**
     * Builds the screen from two Koin-injected states. DeviceState supplies the live connection
     * flows, and WebRtcRoomState supplies the room catalog and its loading state. Everything
     * computed in this body is derived again on each recomposition, so the filter result, the
     * selected rooms and the select-all flag always reflect the current holder values.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val roomState = koinInject<WebRtcRoomState>()
        val deviceState = koinInject<DeviceState>()
        val scope = rememberCoroutineScope()
        // A single host shared by every action on the screen, so a new message goes through the
        // same queue as the earlier ones.
        val snackbarHostState = remember { SnackbarHostState() }
        // With partial expansion skipped, the filter sheet opens straight to its expanded state.
        val filterSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // These flows are kept as State objects and passed down unread. Suspend helpers such as
        // deleteRooms then read the active config and status at the moment they run, not the value
        // from the composition that launched them.
        val connectionStatus = deviceState.webRtcConnectionStatus.collectAsState()
        val activeConfig = deviceState.webRtcRoomConfig.collectAsState()
        val peerStates = deviceState.webRtcPeerSessionStates.collectAsState()
        val lastError = deviceState.webRtcLastError.collectAsState()
        // This holder uses plain remember, so a pending confirm dialog is not restored after the
        // activity is recreated. The saveable holders below are restored.
        val pendingConnectRoom = remember { mutableStateOf<WebRtcRoomProfile?>(null) }
        // Each filter has an applied holder that drives the list and a draft holder that the sheet
        // edits. openFilterSheet seeds the drafts from the applied values, and onApply copies them
        // back.
        val showFilterSheet = rememberSaveable { mutableStateOf(false) }
        val searchQuery = rememberSaveable { mutableStateOf("") }
        val searchDraft = rememberSaveable { mutableStateOf("") }
        val connectionFilter = rememberSaveable { mutableStateOf(WebRtcRoomConnectionFilter.All) }
        val connectionFilterDraft = rememberSaveable { mutableStateOf(WebRtcRoomConnectionFilter.All) }
        val pinFilter = rememberSaveable { mutableStateOf(WebRtcRoomPinFilter.All) }
        val pinFilterDraft = rememberSaveable { mutableStateOf(WebRtcRoomPinFilter.All) }
        // This holder starts at Other and may name a source that is not offered. The list always
        // uses visibleSource, and the effect keyed on visibleSource writes the resolved value back
        // here.
        val selectedSource = rememberSaveable { mutableStateOf(WebRtcRoomSource.Other) }
        val selectionMode = rememberSaveable { mutableStateOf(false) }
        // A Set<String> of catalog keys is saved through WebRtcRoomKeySetSaver instead of the
        // default saver. The keys identify rooms across recompositions and reloads, where list
        // indexes would not.
        val selectedRoomKeys = rememberSaveable(stateSaver = WebRtcRoomKeySetSaver) { mutableStateOf(emptySet<String>()) }
        val loggedIn = isProAuthenticated()
        val sourceOptions = webRtcRoomSourceOptions(loggedIn)
        // This is the source the list actually filters by. It may differ from selectedSource until
        // the sync effect below runs.
        val visibleSource = resolveWebRtcRoomSource(selectedSource.value, loggedIn)
        // The query is trimmed only for matching. A query of "  " is not blank-checked as a
        // filter, since isNotBlank is false for it, and it is matched as the empty keyword.
        val normalizedSearchQuery = searchQuery.value.trim()
        // Counts the active conditions for the filter badge. The pin condition counts only on the
        // Other source. For example, search "abc" with the Connected filter and a Pinned filter
        // while viewing Official gives 2.
        val activeFilterCount = listOf(
            searchQuery.value.isNotBlank(),
            connectionFilter.value != WebRtcRoomConnectionFilter.All,
            visibleSource == WebRtcRoomSource.Other && pinFilter.value != WebRtcRoomPinFilter.All
        ).count { it }
        val hasActiveFilter = activeFilterCount > 0
        // A room is shown only if all four checks pass, in this order: search match, connection
        // filter, pin filter and source match. The && chain stops at the first check that fails.
        val filteredRooms = roomState.rooms.filter { room ->
            webRtcRoomMatchesSearch(
                    name = room.name,
                    wssUrl = room.wssUrl,
                    roomId = room.roomId,
                    source = room.source,
                    keyword = normalizedSearchQuery
                ) &&
                room.matchesConnectedState(activeConfig.value, connectionStatus.value).let { isConnected ->
                    when (connectionFilter.value) {
                        WebRtcRoomConnectionFilter.All -> true
                        WebRtcRoomConnectionFilter.Connected -> isConnected
                        WebRtcRoomConnectionFilter.Unconnected -> !isConnected
                    }
                } &&
                if (visibleSource == WebRtcRoomSource.Official) {
                    // The pin filter is ignored on the Official source, so a Pinned filter left
                    // over from the Other source cannot hide official rooms.
                    true
                } else {
                    when (pinFilter.value) {
                        WebRtcRoomPinFilter.All -> true
                        WebRtcRoomPinFilter.Pinned -> room.pinned
                        WebRtcRoomPinFilter.Unpinned -> !room.pinned
                    }
                } &&
                webRtcRoomMatchesSelectedSource(room.source, visibleSource)
        }

        // The visible keys serve as the select-all target and as a key for the pruning effect,
        // which restarts whenever this set changes.
        val filteredRoomKeys = filteredRooms.map { it.catalogKey }.toSet()
        // The selection is taken from the filtered list, so bulk actions only ever see visible
        // rooms, in list order, even if a stored key names a hidden room.
        val selectedRooms = filteredRooms.filter { selectedRoomKeys.value.contains(it.catalogKey) }
        // Compares only sizes. It relies on the pruning effect and on toggling keeping the
        // selection within the visible keys. An empty list never counts as all selected.
        val allVisibleSelected = filteredRoomKeys.isNotEmpty() && selectedRoomKeys.value.size == filteredRoomKeys.size

        // Runs once when the screen first enters composition, to load the stored room data.
        LaunchedEffect(Unit) {
            loadPersistedRoomState(roomState)
        }

        // Runs again whenever the login state or the resolved source changes, so the room sources
        // are synced before the list for that source is shown.
        LaunchedEffect (loggedIn, visibleSource) {
            roomState.syncRoomSources(loggedIn, visibleSource)
            // 让选中的来源与实际可见的来源保持一致。
            if (selectedSource.value != visibleSource) {
                selectedSource.value = visibleSource
            }
        }

        // Restarts when the visible set or selection mode changes, and drops selected keys whose
        // rooms the filter now hides. For example, with {a, b, c} selected and a filter that shows
        // only a and c, the selection becomes {a, c}.
        LaunchedEffect(filteredRoomKeys, selectionMode.value) {
            // There is nothing to prune outside selection mode or when no key is selected.
            if (!selectionMode.value || selectedRoomKeys.value.isEmpty()) {
                return@LaunchedEffect
            }
            val nextSelection = selectedRoomKeys.value.filter { it in filteredRoomKeys }.toSet()
            // The state is written only when something was removed, so an unchanged selection
            // triggers no recomposition.
            if (nextSelection != selectedRoomKeys.value) {
                selectedRoomKeys.value = nextSelection
            }
        }

        AppScaffold(
            topBar = {
                topBar(
                    selectionMode = selectionMode,
                    selectedRoomKeys = selectedRoomKeys,
                    navigator = navigator,
                    allVisibleSelected = allVisibleSelected,
                    filteredRoomKeys = filteredRoomKeys,
                    hasActiveFilter = hasActiveFilter,
                    searchDraft = searchDraft,
                    searchQuery = searchQuery,
                    connectionFilterDraft = connectionFilterDraft,
                    connectionFilter = connectionFilter,
                    pinFilterDraft = pinFilterDraft,
                    pinFilter = pinFilter,
                    showFilterSheet = showFilterSheet,
                    filteredRooms = filteredRooms,
                    activeFilterCount = activeFilterCount,
                )
            },
            bottomBar = {
                bottomBar(
                    selectedRooms = selectedRooms,
                    visibleSource = visibleSource,
                    scope = scope,
                    roomState = roomState,
                    selectionMode = selectionMode,
                    selectedRoomKeys = selectedRoomKeys,
                    activeConfig = activeConfig,
                    connectionStatus = connectionStatus,
                    deviceState = deviceState,
                    pendingConnectRoom = pendingConnectRoom,
                    snackbarHostState = snackbarHostState,
                )
            },
            snackbarHost = { ContentSnackbarHost(snackbarHostState) },
            floatingActionButton = { ContentExtendedFab(navigator, selectionMode) },
        ) { paddingValues ->
            roomListContent(
                sourceOptions = sourceOptions,
                visibleSource = visibleSource,
                selectedSource = selectedSource,
                roomState = roomState,
                filteredRooms = filteredRooms,
                scope = scope,
                activeConfig = activeConfig,
                connectionStatus = connectionStatus,
                selectedRoomKeys = selectedRoomKeys,
                selectionMode = selectionMode,
                peerSessionStates = peerStates,
                lastError = lastError,
                navigator = navigator,
                deviceState = deviceState,
                snackbarHostState = snackbarHostState,
                pendingConnectRoom = pendingConnectRoom,
                padding = paddingValues,
            )
        }

        // The sheet edits only the drafts. Apply copies all three drafts into the applied holders
        // and closes the sheet. Dismiss just closes it, and the drafts are overwritten the next
        // time openFilterSheet runs. Reset clears the applied and draft values alike and leaves
        // the sheet open.
        if (showFilterSheet.value) {
            WebRtcRoomFilterSheet(
                sheetState = filterSheetState,
                searchQuery = searchDraft.value,
                onSearchQueryChange = { onSearchDraftChange(searchDraft, it) },
                connectionFilter = connectionFilterDraft.value,
                onConnectionFilterChange = { connectionFilterDraft.value = it },
                pinFilter = pinFilterDraft.value,
                onPinFilterChange = { pinFilterDraft.value = it },
                showPinFilter = visibleSource == WebRtcRoomSource.Other,
                activeFilterCount = activeFilterCount,
                onApply = {
                    searchQuery.value = searchDraft.value
                    connectionFilter.value = connectionFilterDraft.value
                    pinFilter.value = pinFilterDraft.value
                    showFilterSheet.value = false
                },
                onDismissRequest = { showFilterSheet.value = false },
                onReset = {
                    resetFilters(searchQuery, searchDraft, connectionFilter, connectionFilterDraft, pinFilter, pinFilterDraft)
                }
            )
        }

        // Copied to a local so the dialog text can use a non-null room. The click handler still
        // rereads the holder at click time.
        val connectingRoom = pendingConnectRoom.value
        if (connectingRoom != null) {
            // Dismissing by tapping outside or pressing Cancel only clears the pending room. No
            // connection is started.
            AlertDialog(
                onDismissRequest = { pendingConnectRoom.value = null },
                confirmButton = {
                    Button(
                        onClick = {
                            val room = pendingConnectRoom.value ?: return@Button
                            pendingConnectRoom.value = null
                            val selectedRoomsSnapshot = roomState.rooms.filter {
                                it.catalogKey in selectedRoomKeys.value
                            }
                            val selectedRoomsToConnect = when {
                                selectedRoomsSnapshot.size > 1 -> selectedRoomsSnapshot
                                else -> listOf(room)
                            }
                            scope.launch {
                                if (selectedRoomsToConnect.size > 1) {
                                    deviceState.connectRooms(selectedRoomsToConnect)
                                } else {
                                    connectRoomTarget(room, roomState, snackbarHostState, deviceState)
                                }
                                selectionMode.value = false
                                selectedRoomKeys.value = emptySet()
                                snackbarHostState.showLatestSnackbar(AppStrings.webrtc_connecting_room)
                            }
                        }
                    ) {
                        Text(AppStrings.webrtc_confirm_connect)
                    }
                },
                dismissButton = {
                    OutlinedButton(onClick = { pendingConnectRoom.value = null }) {
                        Text(AppStrings.ui_cancel)
                    }
                },
                title = { Text(AppStrings.webrtc_connect_room) },
                text = {
                    Column (
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(AppStrings.webrtc_connect_following_room)
                        Text(connectingRoom.name)
                        // For the combined multi-room entry, roomId holds the comma-joined IDs of
                        // the selected rooms.
                        Text(AppStrings.webrtc_room_id_arg0.format(connectingRoom.roomId))
                        Text(connectingRoom.wssUrl)
                    }
                }
            )
        }
    }

    /**
     * Stateless helpers that take the state holders as parameters. This lets composables outside
     * Content, and the file-level extensions, share one set of state changes.
     */
    companion object {
        /**
         * Thin accessors over the holders. The action helpers below read and write the screen
         * state through them.
         */
        private fun readConnectionStatus(connectionStatus: State<WebRtcConnectionStatus>): WebRtcConnectionStatus =
            connectionStatus.value

        private fun readActiveConfig(activeConfig: State<WebRtcConfig?>): WebRtcConfig? =
            activeConfig.value

        private fun readPeerSessionStates(peerSessionStates: State<List<WebRtcPeerSessionSummary>>): List<WebRtcPeerSessionSummary> =
            peerSessionStates.value

        private fun readLastError(lastError: State<String?>): String? =
            lastError.value

        private fun readPendingConnectRoom(pendingConnectRoom: MutableState<WebRtcRoomProfile?>): WebRtcRoomProfile? =
            pendingConnectRoom.value

        private fun writePendingConnectRoom(pendingConnectRoom: MutableState<WebRtcRoomProfile?>, profile: WebRtcRoomProfile?) {
            pendingConnectRoom.value = profile
        }

        private fun readShowFilterSheet(showFilterSheet: MutableState<Boolean>): Boolean =
            showFilterSheet.value

        private fun writeShowFilterSheet(showFilterSheet: MutableState<Boolean>, value: Boolean) {
            showFilterSheet.value = value
        }

        private fun readSearchQuery(searchQuery: MutableState<String>): String =
            searchQuery.value

        private fun writeSearchQuery(searchQuery: MutableState<String>, value: String) {
            searchQuery.value = value
        }

        private fun readSearchDraft(searchDraft: MutableState<String>): String =
            searchDraft.value

        private fun writeSearchDraft(searchDraft: MutableState<String>, value: String) {
            searchDraft.value = value
        }

        private fun readConnectionFilter(connectionFilter: MutableState<WebRtcRoomConnectionFilter>): WebRtcRoomConnectionFilter =
            connectionFilter.value

        private fun writeConnectionFilter(
            connectionFilter: MutableState<WebRtcRoomConnectionFilter>,
            value: WebRtcRoomConnectionFilter,
        ) {
            connectionFilter.value = value
        }

        private fun readConnectionFilterDraft(connectionFilterDraft: MutableState<WebRtcRoomConnectionFilter>): WebRtcRoomConnectionFilter =
            connectionFilterDraft.value

        private fun writeConnectionFilterDraft(
            connectionFilterDraft: MutableState<WebRtcRoomConnectionFilter>,
            value: WebRtcRoomConnectionFilter,
        ) {
            connectionFilterDraft.value = value
        }

        private fun readPinFilter(pinFilter: MutableState<WebRtcRoomPinFilter>): WebRtcRoomPinFilter =
            pinFilter.value

        private fun writePinFilter(pinFilter: MutableState<WebRtcRoomPinFilter>, value: WebRtcRoomPinFilter) {
            pinFilter.value = value
        }

        private fun readPinFilterDraft(pinFilterDraft: MutableState<WebRtcRoomPinFilter>): WebRtcRoomPinFilter =
            pinFilterDraft.value

        private fun writePinFilterDraft(
            pinFilterDraft: MutableState<WebRtcRoomPinFilter>,
            value: WebRtcRoomPinFilter,
        ) {
            pinFilterDraft.value = value
        }

        internal fun readSelectedSource(selectedSource: MutableState<WebRtcRoomSource?>): WebRtcRoomSource? =
            selectedSource.value

        internal fun writeSelectedSource(selectedSource: MutableState<WebRtcRoomSource?>, value: WebRtcRoomSource?) {
            selectedSource.value = value
        }

        internal fun readSelectionMode(selectionMode: MutableState<Boolean>): Boolean =
            selectionMode.value

        internal fun writeSelectionMode(selectionMode: MutableState<Boolean>, value: Boolean) {
            selectionMode.value = value
        }

        internal fun readSelectedRoomKeys(selectedRoomKeys: MutableState<Set<String>>): Set<String> =
            selectedRoomKeys.value

        internal fun writeSelectedRoomKeys(selectedRoomKeys: MutableState<Set<String>>, value: Set<String>) {
            selectedRoomKeys.value = value
        }

        /**
         * Copies the applied filters into the drafts before showing the sheet. The sheet therefore
         * opens on the current filters, and edits from an earlier dismissed sheet are discarded.
         */
        private fun openFilterSheet(
            searchQuery: MutableState<String>,
            searchDraft: MutableState<String>,
            connectionFilter: MutableState<WebRtcRoomConnectionFilter>,
            connectionFilterDraft: MutableState<WebRtcRoomConnectionFilter>,
            pinFilter: MutableState<WebRtcRoomPinFilter>,
            pinFilterDraft: MutableState<WebRtcRoomPinFilter>,
            showFilterSheet: MutableState<Boolean>,
        ) {
            writeSearchDraft(searchDraft, readSearchQuery(searchQuery))
            writeConnectionFilterDraft(connectionFilterDraft, readConnectionFilter(connectionFilter))
            writePinFilterDraft(pinFilterDraft, readPinFilter(pinFilter))
            writeShowFilterSheet(showFilterSheet, true)
        }

        /**
         * Leaves selection mode and empties the keys together, so the count in the title and the
         * bottom bar disappear in the same recomposition.
         */
        private fun clearSelection(
            selectionMode: MutableState<Boolean>,
            selectedRoomKeys: MutableState<Set<String>>,
        ) {
            writeSelectionMode(selectionMode, false)
            writeSelectedRoomKeys(selectedRoomKeys, emptySet())
        }

        /**
         * Builds a new immutable set instead of changing the old one. The holder gets a different
         * value and recomposes. Example: {a} toggled with b gives {a, b}, and toggled with a gives
         * an empty set.
         */
        private fun toggleSelection(
            selectedRoomKeys: MutableState<Set<String>>,
            catalogKey: String,
        ) {
            val nextRoomKeys = if (readSelectedRoomKeys(selectedRoomKeys).contains(catalogKey)) {
                readSelectedRoomKeys(selectedRoomKeys) - catalogKey
            } else {
                readSelectedRoomKeys(selectedRoomKeys) + catalogKey
            }
            writeSelectedRoomKeys(selectedRoomKeys, nextRoomKeys)
        }

        /**
         * Returns every applied and draft filter to its default at once. The sheet stays open and
         * the list updates right away.
         */
        private fun resetFilters(
            searchQuery: MutableState<String>,
            searchDraft: MutableState<String>,
            connectionFilter: MutableState<WebRtcRoomConnectionFilter>,
            connectionFilterDraft: MutableState<WebRtcRoomConnectionFilter>,
            pinFilter: MutableState<WebRtcRoomPinFilter>,
            pinFilterDraft: MutableState<WebRtcRoomPinFilter>,
        ) {
            writeSearchQuery(searchQuery, "")
            writeSearchDraft(searchDraft, "")
            writeConnectionFilter(connectionFilter, WebRtcRoomConnectionFilter.All)
            writeConnectionFilterDraft(connectionFilterDraft, WebRtcRoomConnectionFilter.All)
            writePinFilter(pinFilter, WebRtcRoomPinFilter.All)
            writePinFilterDraft(pinFilterDraft, WebRtcRoomPinFilter.All)
        }

        // Pins or unpins the selected rooms, leaves selection mode and reports how many changed.
        internal suspend fun performBatchPinned(
            roomState: WebRtcRoomState,
            selectedRooms: List<WebRtcRoomProfile>,
            snackbarHostState: SnackbarHostState,
            selectionMode: MutableState<Boolean>,
            selectedRoomKeys: MutableState<Set<String>>,
            pinned: Boolean,
        ) {
            // The returned count is what picks the message. A positive count is reported with its
            // number, and zero falls back to a message chosen only by the pinned flag. Selection
            // is cleared in both cases.
            val updated = roomState.setPinned(selectedRooms.map(WebRtcRoomProfile::id), pinned)
            clearSelection(selectionMode, selectedRoomKeys)
            // The when branches are checked in order. For example, updated 2 with pinned false
            // matches the second branch, and updated 0 with pinned true matches the third.
            snackbarHostState.showLatestSnackbar(
                when {
                    updated > 0 && pinned -> AppStrings.ui_pinned_arg0_items.format(updated.toString())
                    updated > 0 -> AppStrings.ui_arg0_items_unpinned.format(updated.toString())
                    pinned -> AppStrings.ui_all_selected_rooms_have_been_pinned_top
                    else -> AppStrings.ui_all_selected_rooms_have_been_unpinned
                },
            )
        }

        /**
         * Deletes several rooms and reads the active config and status at call time, not at
         * launch. The order matters: the connection is dropped before the rooms are removed, then
         * the selection is cleared, then the number of deleted rooms is reported.
         */
        internal suspend fun deleteRooms(
            deviceState: DeviceState,
            roomState: WebRtcRoomState,
            snackbarHostState: SnackbarHostState,
            activeConfigDelegate: State<WebRtcConfig?>,
            connectionStatusDelegate: State<WebRtcConnectionStatus>,
            selectionModeDelegate: MutableState<Boolean>,
            selectedRoomKeysDelegate: MutableState<Set<String>>,
            roomsToDelete: List<WebRtcRoomProfile>
        ) {
            // Drop the live connection first if one of the deleted rooms is the one in use.
            val connectedRoomDeleted = roomsToDelete.any { room ->
                room.matchesActiveConfig(readActiveConfig(activeConfigDelegate))
            }
            // Disconnects only when a deleted room matches the active config and the status is
            // busy. A room that merely matches an idle config is deleted without a disconnect
            // call.
            if (connectedRoomDeleted && readConnectionStatus(connectionStatusDelegate).isBusy()) {
                deviceState.disconnectWebRtcRoom()
            }

            // A count of zero produces the no-rooms message instead of an item count.
            val deletedCount = roomState.deleteRooms(roomsToDelete)
            clearSelection(selectionModeDelegate, selectedRoomKeysDelegate)
            val message = if (deletedCount > 0) {
                AppStrings.ui_arg0_items_deleted.format(deletedCount.toString())
            } else {
                AppStrings.ui_no_rooms_deleted
            }
            snackbarHostState.showLatestSnackbar(message)
        }

        /**
         * The single-room path uses the same disconnect check as the bulk delete. It does not
         * touch selection mode or the selected keys, and the message names the room.
         */
        internal suspend fun deleteRoom(
            deviceState: DeviceState,
            roomState: WebRtcRoomState,
            snackbarHostState: SnackbarHostState,
            activeConfigDelegate: State<WebRtcConfig?>,
            connectionStatusDelegate: State<WebRtcConnectionStatus>,
            room: WebRtcRoomProfile
        ) {
            if (room.matchesActiveConfig(readActiveConfig(activeConfigDelegate)) && readConnectionStatus(connectionStatusDelegate).isBusy()) {
                deviceState.disconnectWebRtcRoom()
            }
            roomState.deleteRoom(room)
            snackbarHostState.showLatestSnackbar(AppStrings.ui_arg0_deleted.format(room.name))
        }

        /**
         * The title shows the selected count in selection mode and the fixed screen title
         * otherwise. The count comes from the stored keys, not from the visible rooms.
         */
        @Composable
        private fun selectionTitle(
            selectionModeDelegate: MutableState<Boolean>,
            selectedRoomKeysDelegate: MutableState<Set<String>>
        ) {
            Text(
                text = if (readSelectionMode(selectionModeDelegate)) {
                    AppStrings.ui_arg0_items_selected.format(readSelectedRoomKeys(selectedRoomKeysDelegate).size.toString())
                } else {
                    AppStrings.ui_cross_network_management
                }
            )
        }

        /**
         * In selection mode the button shows a close icon and only leaves selection mode.
         * Otherwise it shows a back arrow and pops the screen.
         */
        @Composable
        private fun navigationButton(
            selectionModeDelegate: MutableState<Boolean>,
            selectedRoomKeysDelegate: MutableState<Set<String>>,
            navigator: AppNavigator
        ) {
            IconButton(
                onClick = {
                    if (readSelectionMode(selectionModeDelegate)) {
                        clearSelection(selectionModeDelegate, selectedRoomKeysDelegate)
                    } else {
                        navigator.pop()
                    }
                }
            ) {
                Icon(
                    imageVector = if (readSelectionMode(selectionModeDelegate)) {
                        Icons.Default.Close
                    } else {
                        Icons.AutoMirrored.Filled.ArrowBack
                    },
                    contentDescription = null
                )
            }
        }

        /**
         * If every visible room is selected, this clears the selection and leaves selection mode.
         * Otherwise it enters selection mode and replaces the selection with exactly the visible
         * keys.
         */
        private fun toggleSelectAll(
            allVisibleSelected: Boolean,
            filteredRoomKeys: Set<String>,
            selectionModeDelegate: MutableState<Boolean>,
            selectedRoomKeysDelegate: MutableState<Set<String>>
        ) {
            if (allVisibleSelected) {
                clearSelection(selectionModeDelegate, selectedRoomKeysDelegate)
            } else {
                writeSelectionMode(selectionModeDelegate, true)
                writeSelectedRoomKeys(selectedRoomKeysDelegate, filteredRoomKeys)
            }
        }
    }

    /**
     * The top bar changes with selection mode. In selection mode it offers select-all or
     * deselect-all. Otherwise it shows the filter button, which uses a tonal style with a search
     * icon when filters are active, plus a select button when rooms are visible.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun topBar(
        selectionMode: MutableState<Boolean>,
        selectedRoomKeys: MutableState<Set<String>>,
        navigator: AppNavigator,
        allVisibleSelected: Boolean,
        filteredRoomKeys: Set<String>,
        hasActiveFilter: Boolean,
        searchDraft: MutableState<String>,
        searchQuery: MutableState<String>,
        connectionFilterDraft: MutableState<WebRtcRoomConnectionFilter>,
        connectionFilter: MutableState<WebRtcRoomConnectionFilter>,
        pinFilterDraft: MutableState<WebRtcRoomPinFilter>,
        pinFilter: MutableState<WebRtcRoomPinFilter>,
        showFilterSheet: MutableState<Boolean>,
        filteredRooms: List<WebRtcRoomProfile>,
        activeFilterCount: Int
    ) {
        TopAppBar(
            title = { selectionTitle(selectionMode, selectedRoomKeys) },
            navigationIcon = { navigationButton(selectionMode, selectedRoomKeys, navigator) },
            actions = {
                if (selectionMode.value) {
                    TextButton(
                        onClick = {
                            toggleSelectAll(
                                allVisibleSelected = allVisibleSelected,
                                filteredRoomKeys = filteredRoomKeys,
                                selectionModeDelegate = selectionMode,
                                selectedRoomKeysDelegate = selectedRoomKeys
                            )
                        },
                        enabled = filteredRoomKeys.isNotEmpty()
                    ) {
                        selectAllLabel(this, allVisibleSelected)
                    }
                } else {
                    // Both branches open the same sheet. Only the style and the icon differ, and
                    // the tonal icon's description carries the number of active conditions.
                    if (hasActiveFilter) {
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
                            searchIcon(activeFilterCount = activeFilterCount)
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
                                contentDescription = AppStrings.ui_filter
                            )
                        }
                    }

                    // Entering selection mode starts with whatever keys are stored, which is empty
                    // after any clearSelection. The button is hidden when the list is empty.
                    if (filteredRooms.isNotEmpty()) {
                        IconButton(onClick = { selectionMode.value = true }) {
                            Icon(
                                imageVector = Icons.Filled.CheckBox,
                                contentDescription = AppStrings.ui_select_room
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Drawn only in selection mode. Connect is enabled whenever something is selected, and pinning
     * is offered only for the Other source.
     */
    @Composable
    private fun bottomBar(
        selectedRooms: List<WebRtcRoomProfile>,
        visibleSource: WebRtcRoomSource,
        scope: CoroutineScope,
        roomState: WebRtcRoomState,
        selectionMode: MutableState<Boolean>,
        selectedRoomKeys: MutableState<Set<String>>,
        activeConfig: State<WebRtcConfig?>,
        connectionStatus: State<WebRtcConnectionStatus>,
        deviceState: DeviceState,
        pendingConnectRoom: MutableState<WebRtcRoomProfile?>,
        snackbarHostState: SnackbarHostState
    ) {
        if (selectionMode.value) {
            WebRtcRoomBatchBottomBar(
                hasSelection = selectedRooms.isNotEmpty(),
                canConnect = selectedRooms.isNotEmpty(),
                canPin = visibleSource == WebRtcRoomSource.Other,
                onConnect = {
                    // Several rooms show in the confirm dialog as one entry naming the count; the
                    // dialog connects the selected rooms.
                    pendingConnectRoom.value = if (selectedRooms.size > 1) {
                        // When several rooms are selected, a combined profile is built only for
                        // the confirm dialog. Its name carries the room count, it uses the first
                        // room's URL, and it joins the room IDs with commas; for example, IDs r1
                        // and r2 give "r1,r2". The dialog then connects the selected rooms it
                        // finds in the catalog rather than this profile.
                        WebRtcRoomProfile(
                            id = "__connect_selected_rooms__",
                            name = AppStrings.webrtc_connect_arg0_rooms.format(selectedRooms.size.toString()),
                            wssUrl = selectedRooms.first().wssUrl,
                            roomId = selectedRooms.joinToString(",") { it.roomId }
                        )
                    } else {
                        // Exactly one selected room becomes the pending room. No selection gives
                        // null, so no dialog appears.
                        selectedRooms.singleOrNull()
                    }
                },
                onPin = {
                    scope.launch {
                        pinSelectedRooms(roomState, selectedRooms, snackbarHostState, selectionMode, selectedRoomKeys)
                    }
                },
                onUnpin = {
                    scope.launch {
                        unpinSelectedRooms(roomState, selectedRooms, snackbarHostState, selectionMode, selectedRoomKeys)
                    }
                },
                onDelete = {
                    val targets = selectedRooms.toList()
                    if (targets.isNotEmpty()) {
                        scope.launch {
                            deleteSelectedRoomsAfterConfirm(
                                snackbarHostState = snackbarHostState,
                                roomsToDelete = targets,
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

    @Composable
    private fun ContentSnackbarHost(snackbarHostState: SnackbarHostState) {
        SnackbarHost(hostState = snackbarHostState)
    }

    // the add button is hidden while rooms are being selected
    @Composable
    private fun ContentExtendedFab(navigator: AppNavigator, selectionMode: MutableState<Boolean>) {
        if (!selectionMode.value) {
            ExtendedFloatingActionButton(
                text = { Text(AppStrings.ui_add_new_room) },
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
     * Used as the lazy grid key. Keys must be unique within the grid, so two visible rooms with
     * the same catalogKey would make the grid fail.
     */
    private fun roomKey(filteredRooms: List<WebRtcRoomProfile>, index: Int): String =
        filteredRooms[index].catalogKey

    /**
     * Renders one room card and works out its flags from the shared states. A card is active when
     * its profile matches the active config, and connected only when it is active and the status
     * is busy.
     */
    @Composable
    private fun LazyGridItemScope.RoomGridItem(
        filteredRooms: List<WebRtcRoomProfile>,
        selectedRoomKeys: MutableState<Set<String>>,
        navigator: AppNavigator,
        scope: CoroutineScope,
        activeConfig: State<WebRtcConfig?>,
        connectionStatus: State<WebRtcConnectionStatus>,
        deviceState: DeviceState,
        roomState: WebRtcRoomState,
        selectionMode: MutableState<Boolean>,
        peerSessionStates: State<List<WebRtcPeerSessionSummary>>,
        lastError: State<String?>,
        snackbarHostState: SnackbarHostState,
        pendingConnectRoom: MutableState<WebRtcRoomProfile?>,
        index: Int,
    ) {
        val profile = filteredRooms[index]
        val isActive = profile.matchesActiveConfig(activeConfig.value)
        val isConnected = isActive && connectionStatus.value.isBusy()
        val isSelected = profile.catalogKey in selectedRoomKeys.value
        val inSelectionMode = selectionMode.value
        val connStatus = connectionStatus.value
        // peer count and last error only belong to the active room
        val peerSessions = if (isActive) peerSessionStates.value else emptyList()
        val roomError = if (isActive) lastError.value else null

        // A null error is passed as an empty string, so the card always receives a string.
        WebRtcRoomListContent(
            room = profile,
            isSelected = isSelected,
            selectionMode = inSelectionMode,
            connectionStatus = connStatus,
            isActiveRoom = isActive,
            isConnectedRoom = isConnected,
            deviceCount = peerSessions.size,
            lastError = roomError.orEmpty(),
            onSelectionToggle = { toggleSelection(selectedRoomKeys, profile.catalogKey) },
            onEdit = { navigator.push(WebRtcRoomEditScreen(profile)) },
            onDelete = {
                scope.launch {
                    deleteSingleRoomAfterConfirm(snackbarHostState, profile, deviceState, roomState, activeConfig, connectionStatus)
                }
            },
            onTogglePinned = { scope.launch { togglePinnedRoom(roomState, profile) } },
            onOpenDevices = { navigator.push(WebRtcRoomDevicesScreen()) },
            onDisconnect = { deviceState.disconnectWebRtcRoom() },
            onClick = {
                when {
                    selectionMode.value -> toggleSelection(selectedRoomKeys, profile.catalogKey)
                    isConnected -> navigator.push(WebRtcRoomDevicesScreen())
                    else -> {
                        pendingConnectRoom.value = profile
                    }
                }
            },
        )
    }

    /**
     * Adds one grid item per filtered room to the given grid scope, with keys from roomKey. The
     * item content looks the room up again by index.
     */
    private fun roomGridItems(
        filteredRooms: List<WebRtcRoomProfile>,
        selectedRoomKeys: MutableState<Set<String>>,
        navigator: AppNavigator,
        scope: CoroutineScope,
        activeConfig: State<WebRtcConfig?>,
        connectionStatus: State<WebRtcConnectionStatus>,
        deviceState: DeviceState,
        roomState: WebRtcRoomState,
        selectionMode: MutableState<Boolean>,
        peerSessionStates: State<List<WebRtcPeerSessionSummary>>,
        lastError: State<String?>,
        snackbarHostState: SnackbarHostState,
        pendingConnectRoom: MutableState<WebRtcRoomProfile?>,
        gridList: LazyGridScope,
    ) {
        gridList.items(
            count = filteredRooms.size,
            key = { index -> roomKey(filteredRooms = filteredRooms, index = index) },
        ) { index ->
            RoomGridItem(filteredRooms = filteredRooms,
                selectedRoomKeys = selectedRoomKeys,
                navigator = navigator,
                scope = scope,
                activeConfig = activeConfig,
                connectionStatus = connectionStatus,
                deviceState = deviceState,
                roomState = roomState,
                selectionMode = selectionMode,
                peerSessionStates = peerSessionStates,
                lastError = lastError,
                snackbarHostState = snackbarHostState,
                pendingConnectRoom = pendingConnectRoom,
                index = index)
        }
    }

    @Composable
    private fun roomListContent(
        sourceOptions: List<WebRtcRoomSource>,
        visibleSource: WebRtcRoomSource,
        selectedSource: MutableState<WebRtcRoomSource>,
        roomState: WebRtcRoomState,
        filteredRooms: List<WebRtcRoomProfile>,
        scope: CoroutineScope,
        activeConfig: State<WebRtcConfig?>,
        connectionStatus: State<WebRtcConnectionStatus>,
        selectedRoomKeys: MutableState<Set<String>>,
        selectionMode: MutableState<Boolean>,
        peerSessionStates: State<List<WebRtcPeerSessionSummary>>,
        lastError: State<String?>,
        navigator: AppNavigator,
        deviceState: DeviceState,
        snackbarHostState: SnackbarHostState,
        pendingConnectRoom: MutableState<WebRtcRoomProfile?>,
        padding: PaddingValues,
    ) {
        // The source selector sits above the grid, and the grid takes the remaining height through
        // weight(1f).
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The selector is drawn only when the available sources call for it, which depends on
            // the login state.
            if (sourceOptions.webRtcRoomShowsSourceSelector()) {
                WebRtcRoomSourceSelector(visibleSource = visibleSource,
                    sourceOptions = sourceOptions,
                    onSelect = { onSourceSelected(selectedSource, it) },
                    modifier = Modifier.padding(horizontal = 16.dp))
            }
            // Loading, refresh, append and retry are wired only for the Official source. The Other
            // list gets idle states and no retry action. The official error is shown only while
            // the filtered list is empty, so rooms already loaded stay visible.
            GridList(isLoading = visibleSource == WebRtcRoomSource.Official && roomState.officialIsLoading,
                errorState = if (visibleSource == WebRtcRoomSource.Official && filteredRooms.isEmpty()) roomState.officialError else null,
                modifier = Modifier.fillMaxWidth().weight(1f),
                isEmpty = filteredRooms.isEmpty(),
                refreshState = if (visibleSource == WebRtcRoomSource.Official) roomState.officialRefreshState else PageRefreshState.Idle,
                appendState = if (visibleSource == WebRtcRoomSource.Official) roomState.officialAppendState else PageAppendState.Idle,
                onRetry = if (visibleSource == WebRtcRoomSource.Official) {
                    { scope.launch { loadOfficialRoomsRefresh(roomState) } }
                } else {
                    null
                },
                // Leave room for the FAB unless selection mode is active.
                fabPadding = gridListFabPadding.takeIf { !readSelectionMode(selectionMode) } ?: 0.dp,
                content = {
                    roomGridItems(filteredRooms = filteredRooms,
                        selectedRoomKeys = selectedRoomKeys,
                        navigator = navigator,
                        scope = scope,
                        activeConfig = activeConfig,
                        connectionStatus = connectionStatus,
                        deviceState = deviceState,
                        roomState = roomState,
                        selectionMode = selectionMode,
                        peerSessionStates = peerSessionStates,
                        lastError = lastError,
                        snackbarHostState = snackbarHostState,
                        pendingConnectRoom = pendingConnectRoom,
                        gridList = this)
                })
        }
    }

    /**
     * Forwards a new search text to the draft state.
     */
    private fun onSearchDraftChange(searchDraft: MutableState<String>, it: String) {
        writeSearchDraft(searchDraft, it)
    }
}

/**
 * Shows deselect-all when every visible room is selected and select-all otherwise. The RowScope is
 * the TextButton's content scope, passed in explicitly.
 */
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

/**
 * The icon's content description includes the number of active filter conditions, so the tonal
 * filter button announces how many apply.
 */
@Composable
private fun WebRtcRoomManageScreen.Companion.searchIcon(activeFilterCount: Int) {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = AppStrings.ui_search_filter_rooms_current_arg0_conditions.format(activeFilterCount.toString())
    )
}
