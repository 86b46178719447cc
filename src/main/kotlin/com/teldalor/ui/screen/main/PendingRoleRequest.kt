/*
 * Pairs a socket device awaiting role approval with its connection type.
 */
package com.teldalor.ui.screen.main

import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.service.data.SocketDevice

internal data class PendingRoleRequest(
    val socketDevice: SocketDevice,
    val connectionType: DeviceConnectType
)
