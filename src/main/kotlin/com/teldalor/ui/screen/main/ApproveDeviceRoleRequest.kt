package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.notification.handleDeviceConnectRequest
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.DeviceState

/**
 * Handles a pending device connect request with the chosen role, clears the pending request and closes the screen.
 */
internal suspend fun approveDeviceRoleRequest(
    request: PendingRoleRequest,
    database: TeldaLorDatabase,
    deviceState: DeviceState,
    roleId: Long,
    navigator: AppNavigator,
    pendingRoleRequest: MutableState<PendingRoleRequest?>,
) {
    // This runs before the pending request is cleared, so if the handler throws, the request stays
    // set and the screen stays open.
    handleDeviceConnectRequest(
        request.socketDevice,
        request.connectionType,
        database,
        deviceState,
        roleId,
    )
    // Clearing the request before popping keeps the role dialog state from outliving the screen
    // that showed it.
    pendingRoleRequest.value = null
    navigator.pop()
}
