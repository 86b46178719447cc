/*
 * Wraps a device role change as a no-argument callback that starts handleRoleChange with the
 * captured snackbar host, role, state and index.
 */
package com.teldalor.ui.screen.device

import androidx.compose.material3.SnackbarHostState
import com.teldalor.data.device.DeviceRole
import com.teldalor.ui.state.device.DeviceRoleState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class DeviceRoleLaunchAction(
        private val scope: CoroutineScope,
        private val snackbarHostState: SnackbarHostState,
        private val role: DeviceRole,
        private val state: DeviceRoleState,
        private val index: Int,
    ) : () -> Unit {
        override fun invoke() {
            // This is fire-and-forget on the Default dispatcher: invoke returns at once, and
            // repeated calls start separate coroutines.
            scope.launch(Dispatchers.Default) { handleRoleChange(snackbarHostState, role, state, index) }
        }
    }
