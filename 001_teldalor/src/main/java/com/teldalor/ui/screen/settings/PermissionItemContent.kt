/*
 * Renders one lazy grid permission row by looking up the permission's status in a shared snapshot
 * map and wiring its request, settings and root-startup callbacks. The class is itself a
 * composable function type, so an instance can be passed wherever a grid's item content lambda is
 * expected, and each call receives the row index.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermission
import com.teldalor.ui.state.settings.SettingsState
import kotlinx.coroutines.CoroutineScope

class PermissionItemContent(
    private val items: List<PlatformPermission>,
    private val statusMap: SnapshotStateMap<String, PermissionStatus>,
    private val scope: CoroutineScope,
    private val settingsState: SettingsState,
    private val snackbarHostState: SnackbarHostState,
    private val rootStartupRequestEnabledDelegate: State<Boolean>
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val permission = items[index]
        PermissionListItem(
            permission = permission,
            status = statusMap[permission.id] ?: PermissionStatus.NotDetermined,
            onRequest = remember(permission, scope) {
                PermissionClickAction(
                    permission = permission,
                    statusMap = statusMap,
                    scope = scope,
                    snackbarHostState = snackbarHostState
                )
            },
            onOpenSettings = remember(permission) { PermissionRowAction(permission) },
            rootStartupRequestEnabled = rootStartupRequestEnabledDelegate.value,
            onRootStartupRequestChange = remember(settingsState) { SettingsStateRef(settingsState) }
        )
    }
}
