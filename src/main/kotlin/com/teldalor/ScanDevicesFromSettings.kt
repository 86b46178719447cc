package com.teldalor

import com.teldalor.service.http.server.SocketClientIPEnum
import com.teldalor.service.http.server.getAllIPAddresses
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.settings.SettingsState
import com.russhwolf.settings.Settings

internal suspend fun scanDevicesFromSettings(deviceState: DeviceState, settings: Settings) {
    val fileShareSubnetPrefix = getAllIPAddresses(SocketClientIPEnum.IPV4_UP)
    // Uses the default file share port when no port has been saved in settings.
    val fileSharePort = settings.getInt("settings.fileShare.port", SettingsState.DEFAULT_FILE_SHARE_PORT)
    // Scans the prefix from up IPv4 addresses on the configured file share port.
    deviceState.scanner(fileShareSubnetPrefix, fileSharePort)
}
