/*
 * Tells the device state to open the conversation with this screen's peer over the given active
 * endpoint.
 */
package com.teldalor.ui.screen.device

import com.teldalor.service.message.DeviceMessageEndpointIdentity
import com.teldalor.ui.state.main.DeviceState

internal suspend fun DeviceMessageScreen.openDeviceConversation(
    deviceState: DeviceState,
    activeEndpoint: DeviceMessageEndpointIdentity,
) {
    deviceState.openDeviceMessageConversation(peerDeviceId, activeEndpoint)
}
