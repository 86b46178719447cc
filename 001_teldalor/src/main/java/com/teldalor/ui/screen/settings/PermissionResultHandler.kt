/*
 * Builds the callback for a permission request result: it stores the status under the permission's
 * id, then shows any message from permissionRequestMessage in a snackbar.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal inline fun permissionResultHandler(
    statusMap: SnapshotStateMap<String, PermissionStatus>,
    permission: PlatformPermission,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
): (PermissionStatus) -> Unit = { result ->
    statusMap[permission.id] = result
    permissionRequestMessage(permission, result)?.let { message ->
        scope.launch {
            // Launched in scope because the snackbar call suspends and this callback does not.
            showPermissionMessage(snackbarHostState, message)
        }
    }
}
