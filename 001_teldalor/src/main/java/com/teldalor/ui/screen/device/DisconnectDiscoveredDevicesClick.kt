package com.teldalor.ui.screen.device

import com.teldalor.ui.state.main.DeviceState

/**
 * Handler for discovered devices disconnect action.
 * Disconnects every active outgoing connection of a device.
 *
 * @property item The DeviceDisplayItem to disconnect
 * @property deviceState Device state component
 */
internal class DisconnectDiscoveredDevicesClick(
    private val item: DeviceDisplayItem,
    private val deviceState: DeviceState
) : () -> Unit {
    /**
     * Connections without an active connection are skipped, so a device with none makes this a
     * no-op.
     */
    override fun invoke() {
        item.outgoingConnections
            .filter { connection -> connection.hasActiveConnection() }
            .forEach { connection -> disconnectDiscoveredDevice(deviceState, connection) }
    }
}
