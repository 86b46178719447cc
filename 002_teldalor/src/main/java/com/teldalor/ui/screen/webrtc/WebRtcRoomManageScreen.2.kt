package com.teldalor.ui.screen.webrtc

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.service.webrtc.controller.core.WebRtcPeerSessionSummary
import com.teldalor.service.webrtc.models.WebRtcConfig
import com.teldalor.service.webrtc.models.WebRtcConnectionStatus
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.WebRtcRoomState
import strings.AppStrings

class WebRtcRoomManageScreen : AppScreenRoute {

    /**
     * All applies no connection filtering; Connected and Disconnected keep only rooms in that
     * state.
     */
    internal enum class WebRtcRoomConnectionFilter {
        All,
        Connected,
        Disconnected,
    }

    /**
     * All applies no pin filtering; the other two keep only pinned or only unpinned rooms.
     */
    internal enum class WebRtcRoomPinFilter {
        All,
        PinnedOnly,
        UnpinnedOnly,
    }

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

    private fun openFilterSheet(
        searchQuery: MutableState<String>,
        searchDraft: MutableState<String>,
        connectionFilter: MutableState<WebRtcRoomConnectionFilter>,
        connectionFilterDraft: MutableState<WebRtcRoomConnectionFilter>,
        pinFilter: MutableState<WebRtcRoomPinFilter>,
        pinFilterDraft: MutableState<WebRtcRoomPinFilter>,
        showFilterSheet: MutableState<Boolean>,
    ) {
        // The sheet edits drafts copied from the applied values, so closing it without applying
        // leaves the visible filters unchanged; the drafts are refreshed on every open, dropping
        // edits from an earlier, cancelled sheet.
        writeSearchDraft(searchDraft, readSearchQuery(searchQuery))
        writeConnectionFilterDraft(connectionFilterDraft, readConnectionFilter(connectionFilter))
        writePinFilterDraft(pinFilterDraft, readPinFilter(pinFilter))
        // The sheet is shown only after all three drafts are seeded, so its first frame shows the
        // current filters.
        writeShowFilterSheet(showFilterSheet, true)
    }

    private fun clearSelection(
        selectionMode: MutableState<Boolean>,
        selectedRoomKeys: MutableState<Set<String>>,
    ) {
        // Leaving selection mode also empties the keys, so re-entering it never starts with stale
        // selections.
        writeSelectionMode(selectionMode, false)
        writeSelectedRoomKeys(selectedRoomKeys, emptySet())
    }

    private fun toggleSelection(
        selectedRoomKeys: MutableState<Set<String>>,
        catalogKey: String,
    ) {
        // Toggling the same key twice restores the original set; keys are catalog keys, not room
        // ids, and the set never holds duplicates.
        val nextRoomKeys = if (readSelectedRoomKeys(selectedRoomKeys).contains(catalogKey)) {
            readSelectedRoomKeys(selectedRoomKeys) - catalogKey
        } else {
            readSelectedRoomKeys(selectedRoomKeys) + catalogKey
        }
        // A new set is written rather than mutating the old one, so the MutableState sees a
        // changed value and recomposes.
        writeSelectedRoomKeys(selectedRoomKeys, nextRoomKeys)
    }

    private fun resetFilters(
        searchQuery: MutableState<String>,
        searchDraft: MutableState<String>,
        connectionFilter: MutableState<WebRtcRoomConnectionFilter>,
        connectionFilterDraft: MutableState<WebRtcRoomConnectionFilter>,
        pinFilter: MutableState<WebRtcRoomPinFilter>,
        pinFilterDraft: MutableState<WebRtcRoomPinFilter>,
    ) {
        // Both the applied value and its draft are reset together; resetting only one would let
        // the next open or apply bring back the old filter.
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
        // setPinned returns how many rooms actually changed; rooms already in the requested state
        // are not counted, so updated can be 0 even with a non-empty selection.
        val updated = roomState.setPinned(selectedRooms.map(WebRtcRoomProfile::id), pinned)
        // Selection is cleared before the snackbar is shown, because showing a snackbar suspends
        // until it is dismissed and the list would otherwise stay in selection mode meanwhile.
        clearSelection(selectionMode, selectedRoomKeys)
        snackbarHostState.showLatestSnackbar(
            when {
                updated > 0 && pinned -> AppStrings.ui_pinned_arg0_items.format(updated.toString())
                updated > 0 -> AppStrings.ui_arg0_items_unpinned.format(updated.toString())
                // With nothing changed, the message says every selected room already had the
                // requested state instead of reporting zero items.
                pinned -> AppStrings.ui_all_selected_rooms_have_been_pinned_top
                else -> AppStrings.ui_all_selected_rooms_have_been_unpinned
            },
        )
    }

}
