/*
 * Renders a settings screen that lists platform permissions, each with its status, a main action
 * button, an optional settings button and, for the "root" entry, a startup-request switch. Content
 * reads the permission list and keeps per-id statuses in a PermissionSettingsStatusState. It
 * refreshes those statuses on entry, on app resume and from the top-bar button, and passes each
 * permission and its status to PermissionListItem. PermissionListItem gets its main button from
 * permissionActionConfig and decides separately whether to add a settings button. Request results
 * update the status state and produce a snackbar message from permissionRequestMessage, while the
 * settings callbacks either open the system page or show PermissionSettingsInstructionsDialog
 * through the shared settingsGuide state.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.teldalor.permission.PermissionAction
import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermission
import com.teldalor.permission.PlatformPermissionProvider
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.effects.OnAppResumeEffect
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.settings.SettingsState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

internal class PermissionSettingsScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        // remember has no key, so the list is read once while this screen stays in composition,
        // and later provider changes are not picked up until the screen is recreated.
        val permissions = remember { PlatformPermissionProvider.permissions() }
        // The state holder gets the provider's status function by reference rather than a fixed
        // snapshot of statuses.
        val permissionState = remember { PermissionSettingsStatusState(PlatformPermissionProvider::status) }
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        // A non-null value means the instructions dialog is open for that permission.
        // onOpenSettings sets it and the dialog's dismiss clears it.
        var settingsGuide by remember { mutableStateOf<PlatformPermission?>(null) }
        val settingsState = koinInject<SettingsState>()
        val rootStartupRequestEnabled by settingsState.rootStartupRequestEnabled.collectAsState()

        // The key is the remembered list, which never changes identity, so this initial refresh
        // runs once when the screen enters composition.
        LaunchedEffect(permissions) { permissionState.refresh(permissions) }
        // Refreshing on resume lets statuses changed outside the app, for example in system
        // settings, show up when the user comes back.
        OnAppResumeEffect {
            scope.launch { permissionState.refresh(permissions) }
        }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { PermissionsTitle() },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            BackIcon()
                        }
                    },
                    actions = {
                        TextButton(
                            onClick = { scope.launch { permissionState.refresh(permissions) } },
                            enabled = !permissionState.refreshing,
                        ) {
                            RefreshActionText()
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            GridList(
                modifier = Modifier.fillMaxSize().padding(padding),
                isEmpty = permissions.isEmpty(),
            ) {
                // Keying by id keeps item identity stable when statuses change. Ids must be
                // unique, because lazy layouts reject duplicate keys.
                items(permissions, key = { it.id }) { permission ->
                    PermissionListItem(
                        permission = permission,
                        status = permissionState.statuses[permission.id]
                            ?: PermissionStatus.Unknown,
                        onRequest = {
                            PlatformPermissionProvider.request(permission) { result ->
                                scope.launch {
                                    permissionState.onRequestResult(permission.id, result)
                                    val message = permissionRequestMessage(permission, result)
                                    if (message != null) {
                                        snackbarHostState.showLatestSnackbar(message)
                                    }
                                }
                            }
                        },
                        onOpenSettings = {
                            // Show in-app instructions when available; otherwise open the system settings page.
                            if (permission.action == PermissionAction.ShowInstructions ||
                                !permission.settingsInstructions.isNullOrBlank()
                            ) {
                                settingsGuide = permission
                            } else {
                                PlatformPermissionProvider.openSettings(permission)
                            }
                        },
                        rootStartupRequestEnabled = rootStartupRequestEnabled,
                        onRootStartupRequestChange = settingsState::setRootStartupRequestEnabled,
                    )
                }
            }
        }
        // The dialog sits outside the scaffold and is composed only while a permission is
        // selected.
        settingsGuide?.let { permission ->
            PermissionSettingsInstructionsDialog(
                permission = permission,
                onDismiss = { settingsGuide = null },
            )
        }
    }
}

/**
 * Shows the permission's instructions, or its description when the instructions are null or blank.
 * The text scrolls so long instructions fit, and both the confirm button and an outside dismiss
 * call onDismiss.
 */
@Composable
fun PermissionSettingsInstructionsDialog(
    permission: PlatformPermission,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(AppStrings.ui_understand) }
        },
        modifier = modifier,
        title = { Text(permission.title) },
        text = {
            Text(
                permission.settingsInstructions?.takeIf { it.isNotBlank() } ?: permission.description,
                modifier = Modifier.verticalScroll(rememberScrollState()),
            )
        },
    )
}

@Composable
fun PermissionListItem(
    permission: PlatformPermission,
    status: PermissionStatus,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
    rootStartupRequestEnabled: Boolean,
    onRootStartupRequestChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A blank title falls back to the raw id, the same rule permissionRequestMessage uses.
    val title = permission.title.ifBlank { permission.id }
    val description = permission.description.ifBlank { AppStrings.ui_unknown_permissions }
    val action = permission.action
    // The settings button reads as an instructions action when instructions exist, because the
    // screen then opens the dialog instead of system settings.
    val settingsActionLabel = if (permission.settingsInstructions.isNullOrBlank()) {
        AppStrings.ui_go_settings
    } else {
        AppStrings.permission_settings_instructions_action
    }
    val actionConfig = permissionActionConfig(
        action = action,
        status = status,
        settingsActionLabel = settingsActionLabel,
        onRequest = onRequest,
        onOpenSettings = onOpenSettings,
    )
    // && binds tighter than ||, so there are three alternatives. For example, Request + Denied
    // shows both a Request button and this settings button, while RequestOnce + Denied gets only
    // the single settings-labelled button from permissionActionConfig.
    val showSettingsAction = (status == PermissionStatus.Unknown && action in setOf(PermissionAction.Request, PermissionAction.RequestOnce))
        || status == PermissionStatus.Unsupported && action != PermissionAction.ShowInstructions && !permission.settingsInstructions.isNullOrBlank()
        || action == PermissionAction.Request && status == PermissionStatus.Denied

    ListItem(
        headlineContent = { Text(title) },
        supportingContent = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(description)
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    AppStrings.ui_status_arg0.format(status.label()),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The "root" entry also shows whether the startup request is on; the matching
                // switch is in the trailing column.
                if (permission.id == "root") {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        AppStrings.ui_request_root_startup_arg0.format(
                            if (rootStartupRequestEnabled) AppStrings.ui_already_turned else AppStrings.ui_status_closed,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        trailingContent = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A null config (action None) means no main button, though the settings button
                // below may still appear.
                actionConfig?.let { config ->
                    TextButton(
                        onClick = config.onClick,
                        enabled = config.enabled,
                    ) {
                        Text(config.label)
                    }
                }
                if (showSettingsAction) {
                    TextButton(onClick = onOpenSettings) {
                        Text(settingsActionLabel)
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
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * The branch order matters. None and ShowInstructions win before any status check, so an
 * instructions button stays enabled even when the status is Unsupported. Unsupported then wins
 * over the request branch. Every remaining case falls to the settings button: Granted,
 * OpenSettings, or RequestOnce already Denied. For example, Granted + Request yields the settings
 * label, not Request.
 */
private fun permissionActionConfig(
    action: PermissionAction,
    status: PermissionStatus,
    settingsActionLabel: String,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
): PermissionActionConfig? {
    return when {
        action == PermissionAction.None -> null
        action == PermissionAction.ShowInstructions -> PermissionActionConfig(
            label = AppStrings.permission_settings_instructions_action,
            enabled = true,
            onClick = onOpenSettings,
        )
        status == PermissionStatus.Unsupported -> PermissionActionConfig(
            label = AppStrings.ui_not_available,
            enabled = false,
            onClick = { /* Unsupported permission request is disabled. */ },
        )
        status != PermissionStatus.Granted &&
            action != PermissionAction.OpenSettings &&
            (
                action != PermissionAction.RequestOnce || status != PermissionStatus.Denied
                ) -> PermissionActionConfig(
            label = AppStrings.ui_request,
            enabled = true,
            onClick = onRequest,
        )
        else -> PermissionActionConfig(
            label = settingsActionLabel,
            enabled = true,
            onClick = onOpenSettings,
        )
    }
}

/**
 * Builds the snackbar text for a request result. Only Unknown looks at the action, choosing a
 * "check in settings" wording for RequestOnce and a "confirm in settings" wording otherwise.
 */
internal fun permissionRequestMessage(permission: PlatformPermission, status: PermissionStatus): String {
    val title = permission.title.ifBlank { permission.id }
    return when (status) {
        PermissionStatus.Granted -> AppStrings.ui_authorized_arg0.format(title)
        PermissionStatus.Denied -> AppStrings.ui_arg0_authorization_denied.format(title)
        PermissionStatus.Unsupported -> AppStrings.ui_arg0_not_available_current_platform_runtime.format(title)
        PermissionStatus.NotDetermined -> AppStrings.ui_arg0_still_not_authorized.format(title)
        PermissionStatus.Unknown -> {
            if (permission.action == PermissionAction.RequestOnce) {
                AppStrings.permission_request_check_in_settings
            } else {
                AppStrings.permission_request_confirm_in_settings
            }
        }
    }
}

/**
 * Status text for the line under each description; Unknown tells the user to confirm in settings,
 * not to request again.
 */
private fun PermissionStatus.label(): String {
    return when (this) {
        PermissionStatus.Granted -> AppStrings.ui_authorized
        PermissionStatus.Denied -> AppStrings.ui_rejected
        PermissionStatus.Unsupported -> AppStrings.ui_not_supported
        PermissionStatus.NotDetermined -> AppStrings.ui_not_requested
        PermissionStatus.Unknown -> AppStrings.permission_status_confirm_in_settings
    }
}

/**
 * Request + NotDetermined takes the request branch and shows no settings button or switch, so the
 * preview shows just the Request button.
 */
@Preview(widthDp = 360, heightDp = 400)
@Composable
private fun LocalNetworkPermissionPreview() {
    MaterialTheme {
        PermissionListItem(
            permission = PlatformPermission(
                id = "localNetwork",
                groupId = "network",
                title = "本地网络",
                description = "用于同网段共享、发现、配对、握手、消息、文件传输、重连和更新。",
                action = PermissionAction.Request,
            ),
            status = PermissionStatus.NotDetermined,
            onRequest = {},
            onOpenSettings = {},
            rootStartupRequestEnabled = false,
            onRootStartupRequestChange = {},
        )
    }
}
