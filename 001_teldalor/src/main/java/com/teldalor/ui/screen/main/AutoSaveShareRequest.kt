/*
 * Runs the auto-save branch of a device share request as one suspend step, so callers launch it
 * from a coroutine. It first calls the share handler with the AutoSave action, then resets the
 * shared prompt state, then pops the screen, in that order.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.notification.DeviceShareRequestAction
import com.teldalor.notification.handleDeviceShareRequest
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.DeviceState

// Accepts the share request with auto-save, clears the pending prompt and leaves the screen.
internal suspend fun autoSaveShareRequest(
        device: SocketDevice,
        database: TeldaLorDatabase,
        deviceState: DeviceState,
        savePath: String,
        navigator: AppNavigator,
        pendingShareAutoApprove: MutableState<PendingShareAutoApprove?>
) {
    handleDeviceShareRequest(device, DeviceShareRequestAction.AutoSave, database, deviceState, savePath)
    // This runs only after the handler returns. If the handler throws, the prompt is not cleared
    // and the screen stays open.
    pendingShareAutoApprove.value = null
    navigator.pop()
}
