/*
 * Saves a shared device automatically: the share handler gets the AutoSave action and the save
 * path, then the pending auto-approve state is cleared and the navigator popped.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState

import com.teldalor.db.TeldaLorDatabase
import com.teldalor.notification.DeviceShareRequestAction
import com.teldalor.notification.handleDeviceShareRequest
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.DeviceState

internal suspend fun autoSaveSharedDevice(
    device: SocketDevice,
    database: TeldaLorDatabase,
    deviceState: DeviceState,
    savePath: String,
    navigator: AppNavigator,
    pendingShareAutoApprove: MutableState<PendingShareAutoApprove?>
) {
    handleDeviceShareRequest(
        device,
        DeviceShareRequestAction.AutoSave,
        database,
        deviceState,
        savePath
    )
    // This is skipped if the handler throws, so the auto-approve prompt stays up.
    pendingShareAutoApprove.value = null
    navigator.pop()
}
