package com.teldalor.ui.screen.settings

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermission

// Calls the refreshStatuses helper declared inside PermissionSettingsScreen.Content
internal suspend fun refreshPermissionStatuses(
    permissions: List<PlatformPermission>,
    statusMap: SnapshotStateMap<String, PermissionStatus>,
) = PermissionSettingsScreen.`Content$refreshStatuses`(permissions, statusMap)
