/*
 * Turns each permission change into a coroutine in the given scope that writes the permission to
 * its stored index in the permission state.
 */
package com.teldalor.ui.screen.device

import com.teldalor.db.DevicePermission
import com.teldalor.ui.state.device.DevicePermissionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PermissionChangeHandler(
    private val scope: CoroutineScope,
    private val permissionState: DevicePermissionState,
    private val index: Int,
) : (DevicePermission) -> Unit {
    override fun invoke(permission: DevicePermission) {
        // The handler returns at once, and the update runs later inside the scope.
        scope.launch {
            updatePermission(permissionState, permission, index)
        }
    }
}
