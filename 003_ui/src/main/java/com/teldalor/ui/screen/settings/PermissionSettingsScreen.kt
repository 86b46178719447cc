package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.Modifier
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

internal class PermissionSettingsScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        // Read once and kept for the life of this screen; later changes from the provider are not
        // picked up here.
        val permissions = remember { PlatformPermissionProvider.permissions() }
        // Statuses come from PlatformPermissionProvider::status; the state only fills and holds
        // them, keyed by permission id.
        val permissionState = remember { PermissionSettingsStatusState(PlatformPermissionProvider::status) }
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        var settingsGuide by remember { mutableStateOf<PlatformPermission?>(null) }
        val settingsState = koinInject<SettingsState>()
        val rootStartupRequestEnabled by settingsState.rootStartupRequestEnabled.collectAsState()

        // Keyed on the remembered list, so this loads statuses once when the screen enters
        // composition, not on every recomposition.
        LaunchedEffect(permissions) { permissionState.refresh(permissions) }
        // Permissions may be changed in the system settings page opened below, so statuses are
        // reloaded whenever the app comes back to the foreground.
        OnAppResumeEffect {
            scope.launch { permissionState.refresh(permissions) }
        }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Permissions") },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    actions = {
                        TextButton(
                            onClick = { scope.launch { permissionState.refresh(permissions) } },
                            enabled = !permissionState.refreshing,
                        ) {
                            Text("Refresh")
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
                // Rows are keyed by id, the same key used for status lookups; a permission shows
                // Unknown until a refresh or request result fills its status.
                items(permissions, key = { it.id }) { permission ->
                    PermissionListItem(
                        permission = permission,
                        status = permissionState.statuses[permission.id]
                            ?: PermissionStatus.Unknown,
                        onClick = {
                            PlatformPermissionProvider.request(permission) { result ->
                                scope.launch {
                                    // The request result updates the stored status directly,
                                    // without a full refresh of every permission.
                                    permissionState.onRequestResult(permission.id, result)
                                    // A null message means this result needs no snackbar.
                                    val message = permissionRequestMessage(permission, result)
                                    if (message != null) {
                                        snackbarHostState.showLatestSnackbar(message)
                                    }
                                }
                            }
                        },
                        onSettingsClick = {
                            // Show in-app instructions when available; otherwise open the system settings page.
                            if (permission.action == PermissionAction.ShowInstructions ||
                                !permission.settingsInstructions.isNullOrBlank()
                            ) {
                                // A non-null guide opens the instructions dialog below.
                                settingsGuide = permission
                            } else {
                                PlatformPermissionProvider.openSettings(permission)
                            }
                        },
                        rootStartupRequestEnabled = rootStartupRequestEnabled,
                        onRootStartupRequestEnabledChange = settingsState::setRootStartupRequestEnabled,
                    )
                }
            }
        }
        // Drawn outside the scaffold while a guide is set; dismissing it clears the guide, which
        // removes the dialog.
        settingsGuide?.let { permission ->
            PermissionSettingsInstructionsDialog(
                permission = permission,
                onDismiss = { settingsGuide = null },
            )
        }
    }
}
