/*
 * Sends a pending role request's device, connection type and chosen role id to the connect
 * handler, then dismisses the request.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState

import com.teldalor.db.TeldaLorDatabase
import com.teldalor.notification.handleDeviceConnectRequest
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.DeviceState

internal suspend fun approveDeviceRoleRequest(
    request: PendingRoleRequest,
    database: TeldaLorDatabase,
    deviceState: DeviceState,
    roleId: Long,
    navigator: AppNavigator,
    pendingRoleRequest: MutableState<PendingRoleRequest?>
) {
    handleDeviceConnectRequest(request.socketDevice, request.connectionType, database, deviceState, roleId)
    // This line runs only after the handler returns, so an error thrown there leaves the request
    // pending and the screen open.
    pendingRoleRequest.value = null
    navigator.pop()
}
