/*
 * Writes an updated permission back into the state at the index of the entry with the same id, or
 * -1 if none matches.
 */
package com.teldalor.ui.screen.device

import com.teldalor.db.DevicePermission
import com.teldalor.ui.state.device.DevicePermissionState

internal suspend fun updatePermissionPosition(
    state: DevicePermissionState,
    updatedPermission: DevicePermission,
) {
    val index = state.permissions.indexOfFirst { it.id == updatedPermission.id }
    state.update(updatedPermission, index)
}
