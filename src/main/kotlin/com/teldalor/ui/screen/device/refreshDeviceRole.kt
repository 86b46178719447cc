/*
 * Reloads role data through DeviceRoleState.refresh.
 */
package com.teldalor.ui.screen.device

import com.teldalor.ui.state.device.DeviceRoleState

internal suspend fun refreshDeviceRole(deviceRoleState: DeviceRoleState) {
    deviceRoleState.refresh()
}
