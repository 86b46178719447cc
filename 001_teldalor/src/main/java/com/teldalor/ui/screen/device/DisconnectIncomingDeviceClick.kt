package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState

import com.teldalor.db.Device
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.main.DeviceState

import kotlinx.coroutines.CoroutineScope

/**
 * Handler for incoming device disconnect action.
 * Closes connections for an incoming device.
 *
 * @property item The DeviceDisplayItem to disconnect
 * @property scope The CoroutineScope for launching coroutines
 * @property deviceCertificateState Device certificate management component
 * @property deviceState Device state component
 * @property incomingConnectedDevices MutableState holding list of incoming connected devices
 */
internal class DisconnectIncomingDeviceClick(
    private val item: DeviceDisplayItem,
    private val scope: CoroutineScope,
    private val deviceCertificateState: DeviceCertificateState,
    private val deviceState: DeviceState,
    private val incomingConnectedDevices: MutableState<List<Device>>
) : () -> Unit {
    /**
     * Unlike the delete and access handlers, no coroutine is launched here; the scope is passed on
     * to the disconnect call along with the list of incoming connected devices, so that call
     * decides what runs asynchronously.
     */
    override fun invoke() {
        // Only the device id is passed, not the display item, so the disconnect is matched by id.
        disconnectIncomingDevice(
            scope = scope,
            deviceCertificateState = deviceCertificateState,
            deviceState = deviceState,
            incomingConnectedDevices = incomingConnectedDevices,
            deviceId = item.id
        )
    }
}
