/*
 * When disposed, closes the device message conversation for the screen's peer device, reading
 * peerDeviceId from screen at that moment.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.DisposableEffectResult
import com.teldalor.ui.state.main.DeviceState

class CloseConversationOnDispose(
    private val deviceState: DeviceState,
    private val screen: DeviceMessageScreen
) : DisposableEffectResult {
    override fun dispose() {
        deviceState.closeDeviceMessageConversation(screen.peerDeviceId)
    }
}
