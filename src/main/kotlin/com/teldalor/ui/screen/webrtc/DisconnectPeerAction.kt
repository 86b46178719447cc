/*
 * A click callback that asks the device state to disconnect the peer whose id comes from the given
 * session summary.
 */
package com.teldalor.ui.screen.webrtc

import com.teldalor.service.webrtc.controller.core.WebRtcPeerSessionSummary
import com.teldalor.ui.state.main.DeviceState

internal class DisconnectPeerAction(
    private val deviceState: DeviceState,
    private val peerState: WebRtcPeerSessionSummary
) : () -> Unit {
    override fun invoke() {
        deviceState.disconnectWebRtcPeer(peerState.peer.id)
    }
}
