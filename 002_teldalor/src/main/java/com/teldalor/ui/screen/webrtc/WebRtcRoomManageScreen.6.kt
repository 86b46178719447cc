package com.teldalor.ui.screen.webrtc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.pagestate.PageAppendState
import com.teldalor.ui.components.pagestate.PageRefreshState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.WebRtcRoomState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WebRtcRoomManageScreen : AppScreenRoute {
    /**
     * Fills the lazy grid with one cell per filtered room; an empty list adds no cells, and
     * GridList is told isEmpty in that case.
     */
    private fun contentLambda50_0_4(
        filteredRooms: List<WebRtcRoomSource>,
        selectedRoomKeys: MutableState<Set<String>>,
        navigator: AppNavigator,
        scope: CoroutineScope,
        activeConfig: State<Any?>,
        connectionStatus: State<Any?>,
        deviceState: DeviceState,
        roomState: WebRtcRoomState,
        selectionMode: MutableState<Boolean>,
        peerSessionStates: State<Any?>,
        lastError: State<Any?>,
        snackbarHostState: SnackbarHostState,
        pendingConnectRoom: MutableState<Any?>,
        gridList: LazyGridScope,
    ) {
        // Each cell's key is built from the room at that index, which keeps a room's item state
        // tied to the room and not to its position when the filtered list changes.
        gridList.items(
            count = filteredRooms.size,
            key = { index -> contentLambda50_0_4_0_0(filteredRooms = filteredRooms, index = index) },
        ) { index ->
            contentLambda50_0_4_0_1(filteredRooms = filteredRooms,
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
                item = this,
                index = index)
        }
    }

    @Composable
    private fun contentLambda50(
        sourceOptions: List<WebRtcRoomSource>,
        visibleSource: WebRtcRoomSource,
        selectedSource: MutableState<WebRtcRoomSource>,
        roomState: WebRtcRoomState,
        filteredRooms: List<WebRtcRoomSource>,
        scope: CoroutineScope,
        activeConfig: State<Any?>,
        connectionStatus: State<Any?>,
        selectedRoomKeys: MutableState<Set<String>>,
        selectionMode: MutableState<Boolean>,
        peerSessionStates: State<Any?>,
        lastError: State<Any?>,
        navigator: AppNavigator,
        deviceState: DeviceState,
        snackbarHostState: SnackbarHostState,
        pendingConnectRoom: MutableState<Any?>,
        padding: PaddingValues,
    ) {
        // The grid takes weight(1f) in this column, so it fills whatever height the optional
        // selector leaves.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The selector shows only when webRtcRoomShowsSourceSelector() holds for the options,
            // so with no choice to make the grid sits directly under the top padding.
            if (sourceOptions.webRtcRoomShowsSourceSelector()) {
                WebRtcRoomSourceSelector(visibleSource = visibleSource,
                    sourceOptions = sourceOptions,
                    onSelect = { contentLambda50_0_0_0(selectedSource, it) },
                    modifier = Modifier.padding(horizontal = 16.dp))
            }
            // Paging, loading and error state come only from the Official source; any other source
            // shows as idle, never loading, with no error.
            GridList(isLoading = visibleSource == WebRtcRoomSource.Official && roomState.officialIsLoading,
                errorState = if (visibleSource == WebRtcRoomSource.Official && filteredRooms.isEmpty()) roomState.officialError else null,
                modifier = Modifier.fillMaxWidth().weight(1f),
                isEmpty = filteredRooms.isEmpty(),
                refreshState = if (visibleSource == WebRtcRoomSource.Official) roomState.officialRefreshState else PageRefreshState.Idle,
                appendState = if (visibleSource == WebRtcRoomSource.Official) roomState.officialAppendState else PageAppendState.Idle,
                onRefresh = if (visibleSource == WebRtcRoomSource.Official) {
                    { scope.launch { refreshOfficial(roomState) } }
                } else {
                    null
                },
                onRetry = if (visibleSource == WebRtcRoomSource.Official) {
                    { scope.launch { retryOfficial(roomState) } }
                } else {
                    null
                },
                onLoadMore = if (visibleSource == WebRtcRoomSource.Official &&
                    roomState.officialHasMore
                ) {
                    { scope.launch { loadMoreOfficial(roomState) } }
                } else {
                    null
                },
                // Leave room for the FAB unless selection mode is active.
                contentPadding = gridListFabPadding.takeIf { !contentLambda33(selectionMode) } ?: 0.dp,
                content = {
                    contentLambda50_0_4(filteredRooms = filteredRooms,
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
     * Forwards a new search text to contentLambda16 with the same draft state.
     */
    private fun contentLambda51_0(searchDraft: MutableState<String>, it: String) {
        contentLambda16(searchDraft, it)
    }
}
