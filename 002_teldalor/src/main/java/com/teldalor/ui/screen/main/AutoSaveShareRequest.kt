/*
 * Passes a pending share request to the device share handler with the auto-save action and the
 * given base save path, then clears the pending auto-approve state.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState

import com.teldalor.db.TeldaLorDatabase
import com.teldalor.notification.DeviceShareRequestAction
import com.teldalor.notification.handleDeviceShareRequest
import com.teldalor.ui.state.main.DeviceState

internal suspend fun autoSaveShareRequest(
    request: PendingShareAutoApprove,
    database: TeldaLorDatabase,
    deviceState: DeviceState,
    savePath: String,
    pendingShareAutoApprove: MutableState<PendingShareAutoApprove?>,
) {
    handleDeviceShareRequest(
        socketDevice = request.socketDevice,
        action = DeviceShareRequestAction.AutoSave,
        database = database,
        deviceState = deviceState,
        shareBaseSavePath = savePath,
    )
    // Cleared only after the handler returns, so if it throws, the request stays pending.
    pendingShareAutoApprove.value = null
}
