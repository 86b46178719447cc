/*
 * Wraps the disconnect of one incoming device as a no-argument callback. It captures the scope,
 * both states and the shared incoming device list, so a click handler can call it without
 * arguments.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState
import com.teldalor.db.Device
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.CoroutineScope

internal class IncomingDisconnectAction(
    private val scope: CoroutineScope,
    private val item: DeviceDisplayItem,
    private val deviceCertificateState: DeviceCertificateState,
    private val deviceState: DeviceState,
    private val incomingConnectedDevices: MutableState<List<Device>>,
) : () -> Unit {
    /**
     * Only the item's id identifies the device, and the incoming list state is passed along with
     * it.
     */
    override fun invoke() {
        DeviceScreen.Content.disconnectIncomingDevice(
            scope = scope,
            deviceCertificateState = deviceCertificateState,
            deviceState = deviceState,
            incomingConnectedDevices = incomingConnectedDevices,
            deviceId = item.id,
        )
    }
}
