/*
 * Shows a grid of platform permissions, each drawn by PermissionItem with its current status.
 * Statuses sit in a snapshot map keyed by permission id. The map is filled when the screen first
 * composes and again each time the app resumes. The back button pops the navigator, and each item
 * gets the shared snackbar host, coroutine scope and settings state.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.teldalor.permission.PermissionStatus
import com.teldalor.permission.PlatformPermission
import com.teldalor.permission.PlatformPermissionProvider
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.effects.OnAppResumeEffect
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.settings.SettingsState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

class PermissionSettingsScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        // Remembering keeps one list instance for the screen's lifetime, so the LaunchedEffect key
        // below stays the same across recompositions.
        val permissions = remember { PlatformPermissionProvider.permissions() }
        // Written by refreshStatuses and read by each PermissionItem; until the first refresh
        // writes an entry, a lookup by id returns null.
        val statuses = remember { mutableStateMapOf<String, PermissionStatus>() }
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()
        val settingsState: SettingsState = koinInject()
        // Collected once here and passed down as a plain value, so every item shows the same value
        // and a change recomposes the grid.
        val rootStartupRequestEnabled by settingsState.rootStartupRequestEnabled.collectAsState()

        suspend fun refreshStatuses(
            permissions: List<PlatformPermission>,
            statuses: SnapshotStateMap<String, PermissionStatus>,
        ) {
            // Permissions are queried one after another, and each map write recomposes only the
            // readers of that entry.
            permissions.forEach { permission ->
                statuses[permission.id] = PlatformPermissionProvider.status(permission)
            }
        }

        LaunchedEffect(permissions) {
            refreshStatuses(permissions, statuses)
        }
        OnAppResumeEffect {
            // The resume callback is not a coroutine, so the refresh is launched in the screen's
            // scope, which is cancelled when the screen leaves composition.
            scope.launch { refreshStatuses(permissions, statuses) }
        }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { PermissionSettingsTitle() },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            BackIcon()
                        }
                    },
                )
            },
            snackbarHost = {
                SnackbarHost(snackbarHostState)
            },
        ) { innerPadding ->
            GridList(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                isEmpty = permissions.isEmpty(),
            ) {
                // Keying by id keeps item state tied to its permission across reorders; lazy grids
                // throw on duplicate keys, so ids must be unique.
                items(permissions, key = { it.id }) { permission ->
                    PermissionItem(
                        permission = permission,
                        statuses = statuses,
                        scope = scope,
                        settingsState = settingsState,
                        snackbarHostState = snackbarHostState,
                        rootStartupRequestEnabled = rootStartupRequestEnabled,
                    )
                }
            }
        }
    }
}
