/*
 * A suspending step that hands a permission and its list index straight to the permission state's
 * update.
 */
package com.teldalor.ui.screen.device

import com.teldalor.db.DevicePermission
import com.teldalor.ui.state.device.DevicePermissionState

internal suspend fun updatePermission(
    permissionState: DevicePermissionState,
    permission: DevicePermission,
    index: Int
) {
    permissionState.update(permission, index)
}
