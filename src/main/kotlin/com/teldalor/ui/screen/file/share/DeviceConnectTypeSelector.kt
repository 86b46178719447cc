/*
 * Handles picking a connection type for one device by launching a coroutine in the given scope. A
 * permanent ban saves at once with an empty path. Any other type keeps the device's existing path.
 * When that path is blank, only a copy with the new type goes into selectedDevice and nothing is
 * saved. The saved result always keeps the device's current name.
 */
package com.teldalor.ui.screen.file.share

import kotlinx.coroutines.launch

internal class DeviceConnectTypeSelector(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val device: com.teldalor.db.deviceReceiveShare.SelectAll,
    private val selectedDevice: androidx.compose.runtime.MutableState<com.teldalor.db.deviceReceiveShare.SelectAll?>,
    private val database: com.teldalor.db.TeldaLorDatabase,
    private val devices: androidx.compose.runtime.MutableState<List<com.teldalor.db.deviceReceiveShare.SelectAll>>
) : (com.teldalor.data.main.device.DeviceConnectType) -> Unit {
    override fun invoke(connectionType: com.teldalor.data.main.device.DeviceConnectType) {
        scope.launch {
            val nextPath = if (connectionType == com.teldalor.data.main.device.DeviceConnectType.PERMANENTLY_BANNED) {
                ""
            } else {
                device.path.ifBlank {
                    // No path yet: only update the selected device and let the user pick one
                    FileShareManageScreen.setSelectedDevice(selectedDevice, device.copy(connectionType = connectionType))
                    return@launch
                }
            }
            val result = ShareDeviceEditResult(device.name, connectionType, nextPath)
            FileShareManageScreen.updateDevice(database, devices, device, result)
        }
    }
}
