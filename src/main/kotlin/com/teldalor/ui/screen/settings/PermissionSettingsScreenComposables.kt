/*
 * Supplies parameterless composables for a permissions settings screen: fixed texts from
 * AppStrings, a back arrow, and one local network row. That row builds a PlatformPermission with
 * the request action and hands it to PermissionListItem.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.teldalor.permission.PermissionAction
import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermission
import strings.AppStrings

@Composable
internal fun PermissionsTitle() {
    Text(AppStrings.ui_permissions)
}

@Composable
internal fun BackIcon() {
    // A null content description marks the arrow as decorative, so accessibility services skip it
    // and any spoken label must come from the enclosing control.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}

@Composable
internal fun RowScope.RefreshActionText() {
    Text(AppStrings.permission_refresh_action)
}

@Composable
internal fun RowScope.ConfirmText() {
    Text(AppStrings.ui_confirm)
}

// Local network permission item with no-op callbacks and an unknown status.
@Composable
internal fun LocalNetworkPermissionItem() {
    // remember keeps each lambda the same instance across recompositions, so PermissionListItem
    // sees unchanged callbacks.
    val onRequestPermission = remember { {} }
    val onOpenSettings = remember { {} }
    // Takes the toggle value and discards it, while the literal false passed below keeps the
    // switch state fixed.
    val onTriggerSystemDialogChange = remember { { _: Boolean -> } }

    PermissionListItem(
        permission = PlatformPermission(
            id = "local_network",
            action = PermissionAction.Request,
            title = AppStrings.permission_local_network_title,
            description = AppStrings.permission_local_network_macos_description,
        ),
        status = PermissionStatus.Unknown,
        onRequest = onRequestPermission,
        onOpenSettings = onOpenSettings,
        rootStartupRequestEnabled = false,
        onRootStartupRequestChange = onTriggerSystemDialogChange,
    )
}
