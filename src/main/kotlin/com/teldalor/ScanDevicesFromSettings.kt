package com.teldalor

import com.teldalor.service.http.server.SocketClientIPEnum
import com.teldalor.service.http.server.getAllIPAddresses
import com.teldalor.ui.state.main.DeviceState
import com.russhwolf.settings.Settings

internal suspend fun scanDevicesFromSettings(deviceState: DeviceState, settings: Settings) {
    val fileShareSubnetPrefix = getAllIPAddresses(SocketClientIPEnum.IPV4_UP)
    // Uses port 12040 when no port has been saved in settings.
    val fileSharePort = settings.getInt("settings.fileShare.port", 12040)
    // Scans the prefix from up IPv4 addresses on the configured file share port.
    deviceState.scanner(fileShareSubnetPrefix, fileSharePort)
}
