package com.teldalor.ui.screen.settings

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermission
import com.teldalor.permission.PlatformPermissionProvider

// Does what the refreshStatuses helper inside PermissionSettingsScreen.Content does, which no
// other file can call: one map entry per permission, in list order.
internal suspend fun refreshPermissionStatusesEffect(
    permissions: List<PlatformPermission>,
    statusMap: SnapshotStateMap<String, PermissionStatus>,
) {
    permissions.forEach { permission ->
        statusMap[permission.id] = PlatformPermissionProvider.status(permission)
    }
}
