/*
 * A click callback that asks the device state to connect the peer whose id comes from the given
 * session summary.
 */
package com.teldalor.ui.screen.webrtc

import com.teldalor.service.webrtc.controller.core.WebRtcPeerSessionSummary
import com.teldalor.ui.state.main.DeviceState

internal class ConnectPeerAction(
    private val deviceState: DeviceState,
    private val peerState: WebRtcPeerSessionSummary
) : () -> Unit {
    override fun invoke() {
        deviceState.connectWebRtcPeer(peerState.peer.id)
    }
}
