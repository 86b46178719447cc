/*
 * Flips whether the given permission's id is in the screen's selected ids, removing it when
 * present and adding it when absent.
 */
package com.teldalor.ui.screen.device

import com.teldalor.db.DevicePermission

internal class TogglePermission(
    private val screen: EditRoleScreen,
    private val permission: DevicePermission,
) : () -> Unit {
    override fun invoke() {
        if (screen.permissionIds.contains(permission.id)) {
            screen.permissionIds.remove(permission.id)
        } else {
            screen.permissionIds.add(permission.id)
        }
    }
}
