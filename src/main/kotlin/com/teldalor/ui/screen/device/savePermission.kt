/*
 * Creates a permission when none is given; otherwise it replaces the existing entry with an edited
 * copy.
 */
package com.teldalor.ui.screen.device

import com.teldalor.db.DevicePermission
import com.teldalor.ui.state.device.DevicePermissionState

internal suspend fun savePermission(
    permission: DevicePermission?,
    state: DevicePermissionState,
    path: String,
    comment: String?,
) {
    if (permission == null) {
        state.create(path, comment)
        return
    }
    // copy keeps the id, so the index lookup below still finds the original entry.
    val updated = permission.copy(path = path, comment = comment)
    val index = state.permissions.indexOfFirst { it.id == permission.id }
    state.update(updated, index)
}
