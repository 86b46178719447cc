/*
 * Shows the WebRTC peer sessions from the injected device state as a searchable list with a
 * device-type filter, using the shared device list scaffold. The peer session flow is collected as
 * Compose state. Local remembered state holds the submitted query, the dialog's draft text, the
 * dialog's visibility and an optional type filter. Each recomposition filters the sessions by
 * these values, then passes the result and the callbacks to the scaffold.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.teldalor.data.main.device.DeviceType
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.screen.device.DeviceListScaffold
import com.teldalor.ui.state.main.DeviceState
import org.koin.compose.koinInject

class WebRtcRoomDevicesScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val deviceState: DeviceState = koinInject()
        val peerSessionStates by deviceState.webRtcPeerSessionStates.collectAsState()
        var showSearchDialog by remember { mutableStateOf(false) }
        var searchQuery by remember { mutableStateOf("") }
        // The draft is reset to the current query when the dialog opens and is copied into the
        // query only on submit, so dismissing the dialog discards edits.
        var searchDraft by remember { mutableStateOf("") }
        var deviceType by remember { mutableStateOf<DeviceType?>(null) }
        // The keyword is trimmed before matching, so a query of "  lab " matches a display name
        // such as "Lab-PC", because the comparison ignores case.
        val keyword = searchQuery.trim()
        val filteredPeerSessionStates = peerSessionStates.filter { peerState ->
            val typeMatched = deviceType == null || resolveDeviceType(peerState.peer) == deviceType
            val keywordMatched = keyword.isBlank() || displayName(peerState.peer).contains(keyword, ignoreCase = true)
            typeMatched && keywordMatched
        }

        DeviceListScaffold(
            searchQuery = searchQuery,
            searchDraft = searchDraft,
            showSearchDialog = showSearchDialog,
            selectedFilterType = deviceType,
            openSearchOverlay = {
                searchDraft = searchQuery
                showSearchDialog = true
            },
            submitSearch = {
                searchQuery = searchDraft.trim()
                showSearchDialog = false
            },
            dismissSearchOverlay = {
                showSearchDialog = false
            },
            onUpdateSearchDraft = {
                searchDraft = it
            },
            onSelectFilterType = {
                deviceType = it
            },
            isEmpty = filteredPeerSessionStates.isEmpty(),
            content = {
                items(filteredPeerSessionStates.size, key = { filteredPeerSessionStates[it].peer.id }) {
                    // Each row is drawn by the function that DeviceItemContent returns, called
                    // with the item scope and the row's index in the filtered list.
                    DeviceItemContent(filteredPeerSessionStates, deviceState).invoke(this, it)
                }
            }
        )
    }
}
