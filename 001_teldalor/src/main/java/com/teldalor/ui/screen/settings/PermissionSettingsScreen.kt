/*
 * Renders one row of the permission settings list and builds the text shown for permission states.
 * PermissionListItem gets its action button from permissionActionConfig, which maps the
 * permission's action and current status to a label, an enabled flag and a callback. The row's
 * status line uses permissionStatusLabel. The permission with id "root" also shows a
 * startup-request line and a Switch, both driven by rootStartupRequestEnabled. Toggling that
 * Switch only reports the change to the caller. permissionRequestMessage works on its own, turning
 * a status into a one-line message that names the permission.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldalor.permission.PermissionAction
import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermission

import strings.AppStrings

@Composable
internal fun PermissionListItem(
    permission: PlatformPermission,
    status: PermissionStatus,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
    rootStartupRequestEnabled: Boolean,
    onRootStartupRequestChange: (Boolean) -> Unit,
) {
    // A null result means the permission gets no action button, so the trailing column may hold
    // nothing except the root Switch.
    val actionConfig = permissionActionConfig(
        action = permission.action,
        status = status,
        onRequest = onRequest,
        onOpenSettings = onOpenSettings,
    )

    // A blank title falls back to the raw id, the same fallback permissionRequestMessage uses.
    ListItem(
        headlineContent = { Text(permission.title.ifBlank { permission.id }) },
        supportingContent = {
            Column {
                Text(permission.description.ifBlank { AppStrings.ui_unknown_permissions })
                Spacer(Modifier.height(4.dp))
                Text(
                    text = AppStrings.ui_status_arg0.format(permissionStatusLabel(status)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The enabled or closed text mirrors the caller's flag and is not stored here, so
                // it updates only when the caller passes a new value.
                if (permission.id == "root") {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = AppStrings.ui_request_root_startup_arg0.format(if (rootStartupRequestEnabled) AppStrings.ui_already_turned else AppStrings.ui_status_closed),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        trailingContent = {
            Column {
                actionConfig?.let { config ->
                    TextButton(onClick = config.onClick, enabled = config.enabled) {
                        Text(config.label)
                    }
                }
                if (permission.id == "root") {
                    Switch(
                        checked = rootStartupRequestEnabled,
                        onCheckedChange = onRootStartupRequestChange,
                    )
                }
            }
        },
    )
}

/**
 * Check order decides conflicts: Unsupported beats Granted, and Granted beats the action type. For
 * example, OpenSettings with Denied gives the go-to-settings button, while any other non-None
 * action with NotDetermined gives a request button wired to onRequest.
 */
private fun permissionActionConfig(
    action: PermissionAction,
    status: PermissionStatus,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
): PermissionActionConfig? {
    // None suppresses the button for every status, even Unsupported.
    if (action == PermissionAction.None) return null
    return when {
        status == PermissionStatus.Unsupported -> PermissionActionConfig(
            label = AppStrings.ui_not_available,
            enabled = false,
            onClick = {},
        )
        // Granted always routes to onOpenSettings, whatever the action, instead of requesting
        // again.
        status == PermissionStatus.Granted -> PermissionActionConfig(
            label = AppStrings.ui_close,
            enabled = true,
            onClick = onOpenSettings,
        )
        action == PermissionAction.OpenSettings -> PermissionActionConfig(
            label = AppStrings.ui_go_settings,
            enabled = true,
            onClick = onOpenSettings,
        )
        else -> PermissionActionConfig(
            label = AppStrings.ui_request,
            enabled = true,
            onClick = onRequest,
        )
    }
}

/**
 * The when covers all four statuses, so adding a status without a branch here will not compile.
 */
internal fun permissionRequestMessage(
    permission: PlatformPermission,
    status: PermissionStatus,
): String {
    val id = permission.title.ifBlank { permission.id }
    return when (status) {
        PermissionStatus.Granted -> AppStrings.ui_authorized_arg0.format(id)
        PermissionStatus.Denied -> AppStrings.ui_arg0_authorization_denied.format(id)
        PermissionStatus.Unsupported -> AppStrings.ui_arg0_not_available_current_platform_runtime.format(id)
        PermissionStatus.NotDetermined -> AppStrings.ui_arg0_still_not_authorized.format(id)
    }
}

/**
 * Returns the short word inserted into the status line of each row.
 */
private fun permissionStatusLabel(status: PermissionStatus): String {
    return when (status) {
        PermissionStatus.Granted -> AppStrings.ui_authorized
        PermissionStatus.Denied -> AppStrings.ui_rejected
        PermissionStatus.Unsupported -> AppStrings.ui_not_supported
        PermissionStatus.NotDetermined -> AppStrings.ui_not_requested
    }
}
