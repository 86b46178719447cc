/*
 * Routes a tapped socket device to an action chosen by its connect type. It serves as a plain
 * (SocketDevice) -> Unit callback that holds the scope and both states those actions need.
 */
package com.teldalor.ui.screen.device

import com.teldalor.service.data.ConnectType
import com.teldalor.service.data.DeviceDiscoveryStatus
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.CoroutineScope

internal class ConnectionActionHandler(
    private val scope: CoroutineScope,
    private val deviceState: DeviceState,
    private val fileState: FileState,
) : (SocketDevice) -> Unit {
    override fun invoke(connection: SocketDevice) {
        when (connection.connectType) {
            ConnectType.Connect -> DeviceScreen.Content.openConnectedDevice(deviceState, fileState, connection)
            ConnectType.New -> {
                // An unverified new device goes straight to connectDevice. Any other discovery
                // status asks DeviceState to request a connect-new-device step instead.
                if (connection.discoveryStatus == DeviceDiscoveryStatus.Unverified) {
                    DeviceScreen.Content.connectDevice(scope, deviceState, fileState, connection)
                    return
                }
                deviceState.requestConnectNewDevice(connection)
            }
            // Tapping a device that is still loading disconnects it and marks it UnConnect.
            ConnectType.Loading -> {
                deviceState.disconnectSocketDevice(connection)
                DeviceScreen.Content.updateSocketDevice(deviceState, connection, ConnectType.UnConnect)
            }
            // Devices that are not connected, failed or rejected all retry through connectDevice.
            ConnectType.UnConnect,
            ConnectType.Fail,
            ConnectType.Rejected,
            -> DeviceScreen.Content.connectDevice(scope, deviceState, fileState, connection)
        }
    }
}
