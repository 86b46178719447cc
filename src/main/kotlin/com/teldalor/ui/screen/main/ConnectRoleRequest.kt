/*
 * Completes a pending connection request by passing its device and connection type, together with
 * the chosen role id, to the device connect handler, then clears the pending role request.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState

import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.notification.handleDeviceConnectRequest
import com.teldalor.ui.state.main.DeviceState

internal suspend fun connectRoleRequest(
    request: PendingRoleRequest,
    database: TeldaLorDatabase,
    deviceState: DeviceState,
    roleId: Long,
    pendingRoleRequest: MutableState<PendingRoleRequest?>,
) {
    val connectionType: DeviceConnectType = request.connectionType
    handleDeviceConnectRequest(
        socketDevice = request.socketDevice,
        connectionType = connectionType,
        database = database,
        deviceState = deviceState,
        roleId = roleId,
    )
    // Runs only after the handler returns, so if it throws, the request stays pending.
    pendingRoleRequest.value = null
}
