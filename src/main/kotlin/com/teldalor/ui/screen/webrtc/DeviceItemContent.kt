/*
 * Renders one lazy grid cell as a peer card, giving it connect and disconnect callbacks bound to
 * that cell's peer.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.teldalor.service.webrtc.controller.core.WebRtcPeerSessionSummary
import com.teldalor.ui.state.main.DeviceState

class DeviceItemContent(
    private val items: List<Any>,
    private val deviceState: DeviceState
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every entry in items must be a WebRtcPeerSessionSummary, or this cast throws.
        val peerState = items[index] as WebRtcPeerSessionSummary
        RoomPeerCard(
            peerState = peerState,
            onConnect = remember(deviceState, peerState) { ConnectPeerAction(deviceState, peerState) },
            onDisconnect = remember(deviceState, peerState) { DisconnectPeerAction(deviceState, peerState) }
        )
    }
}
