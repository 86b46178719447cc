/*
 * Builds a click action that asks PlatformPermissionProvider to request one permission, handing it
 * a permissionResultHandler so the result updates statusMap and may show a snackbar; a fresh
 * handler is built on each click.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermission
import com.teldalor.permission.PlatformPermissionProvider
import kotlinx.coroutines.CoroutineScope

internal inline fun requestPermissionAction(
    permission: PlatformPermission,
    statusMap: SnapshotStateMap<String, PermissionStatus>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
): () -> Unit = {
    PlatformPermissionProvider.request(
        permission,
        permissionResultHandler(statusMap, permission, scope, snackbarHostState),
    )
}
