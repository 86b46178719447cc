/*
 * Builds the drawer entry for the running link-sharing HTTP server.
 * rememberAppDrawerFileShareUiState gathers state from Koin-injected MainState, FileShareState and
 * SettingsState into an AppDrawerFileShareUiState, and AppDrawerFileShare renders that state. The
 * address is re-resolved periodically while the drawer is expanded. The stop action runs in a
 * coroutine, and the isStoppingService flag both blocks repeat launches and locks the confirmation
 * dialog. The whole entry is hidden while the server is not running.
 */
package com.teldalor.ui.components.drawer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.ui.screen.file.share.FileShareScreen
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.main.MainState
import com.teldalor.ui.state.settings.SettingsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Ten seconds pass between address lookups, and each lookup runs off the main thread.
 */
private const val FILE_SHARE_ADDRESS_REFRESH_INTERVAL_MS = 10_000L

@Composable
fun rememberAppDrawerFileShareUiState(): AppDrawerFileShareUiState {
    val mainState = koinInject<MainState>()
    val fileShareState = koinInject<FileShareState>()
    val settingsState = koinInject<SettingsState>()
    val httpShareFileServer = fileShareState.httpServer
    val scope = rememberCoroutineScope()
    val isServerRunning = fileShareState.isHttpServerRunning.collectAsState()
    val fileSharePort = settingsState.fileSharePort.collectAsState()
    val isDrawerExpanded = mainState.isExpandDrawer.collectAsState().value
    val isStoppingService = remember { mutableStateOf(false) }
    // Periodically refreshes the shown address while the drawer is expanded
    val localAddress = produceState(initialValue = "localhost", isDrawerExpanded) {
        // Because the producer is keyed on isDrawerExpanded, it restarts on every toggle; when the
        // drawer is collapsed it returns at once, so no lookup loop runs.
        if (!isDrawerExpanded) return@produceState

        while (isActive) {
            // resolveAddress runs on Dispatchers.Default so whatever lookup it does stays off the
            // main thread; the loop ends when the producer is cancelled, because isActive turns
            // false.
            value = withContext(Dispatchers.Default) { resolveAddress() }
            delay(FILE_SHARE_ADDRESS_REFRESH_INTERVAL_MS)
        }
    }
    // Both counts are read directly as sizes during composition rather than collected from a flow.
    val connectedDevicesCount = fileShareState.authorizedLinkShareDevices.size
    val filesCount = fileShareState.files.size

    return AppDrawerFileShareUiState(
        isVisible = isServerRunning.value,
        address = localAddress.value,
        port = fileSharePort.value,
        filesCount = filesCount,
        connectedDevicesCount = connectedDevicesCount,
        isStoppingService = isStoppingService.value,
        onOpen = remember(mainState) { { mainState.pushScreen(FileShareScreen) } },
        onStopService = remember(scope, httpShareFileServer, fileShareState) {
            {
                // This check stops a second launch while a stop is in flight; the same flag is
                // handed to stopFileShareServer together with the server.
                if (!isStoppingService.value) {
                    // The job runs in the composition's scope, so it is cancelled if this
                    // composable leaves composition.
                    scope.launch {
                        stopFileShareServer(fileShareState, isStoppingService, httpShareFileServer)
                    }
                }
            }
        }
    )
}

@Composable
fun AppDrawerFileShare(
    uiState: AppDrawerFileShareUiState
) {
    // When the server is not running, nothing is drawn, not even the trailing divider. This early
    // return also removes an open dialog once the server stops.
    if (!uiState.isVisible) return
    // Dialog visibility is local to this entry and resets whenever the entry leaves composition.
    val showStopServiceDialog = remember { mutableStateOf(false) }

    AppDrawerItem(
        title = AppStrings.ui_link_sharing,
        icon = {
            SolarIcon(SolarIconType.Link)
        },
    ) {
        // This applies the standard drawer item padding, so the nested item lines up with other
        // drawer items.
        val modifize = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding)
        NavigationDrawerItem(
            label = {
                Column {
                    // Before the first lookup completes, this shows the initial value, e.g.
                    // "localhost" with port 8080 gives "localhost:8080".
                    Text(
                        "${uiState.address}:${uiState.port}"
                    )
                    // The format call receives the file count as arg0 and the connected device
                    // count as arg1, both as strings.
                    Text(
                        AppStrings.ui_number_shares_arg0_connections_arg1.format(
                            uiState.filesCount.toString(),
                            uiState.connectedDevicesCount.toString()
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            selected = false,
            onClick = uiState.onOpen,
            modifier = modifize,
            icon = { SolarIcon(SolarIconType.Server) },
            badge = {
                IconButton(
                    onClick = { showStopServiceDialog.value = true }
                ) {
                    SolarIcon(SolarIconType.Stop)
                }
            }
        )
    }
    if (showStopServiceDialog.value) {
        AlertDialog(
            onDismissRequest = {
                if (!uiState.isStoppingService) {
                    // Dismissal is ignored while stopping, so the dialog stays until the server
                    // stops reporting running.
                    showStopServiceDialog.value = false
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!uiState.isStoppingService) {
                            // This repeats the guard inside onStopService, so a late click during
                            // stopping does nothing.
                            uiState.onStopService()
                        }
                    },
                    enabled = !uiState.isStoppingService,
                ) {
                    // While stopping, a small spinner and the closed label replace the button
                    // text.
                    if (uiState.isStoppingService) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(AppStrings.ui_closed)
                        }
                    } else {
                        Text(AppStrings.ui_close_service)
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showStopServiceDialog.value = false },
                    enabled = !uiState.isStoppingService,
                ) {
                    Text(AppStrings.ui_cancel)
                }
            },
            title = { Text(AppStrings.ui_admin_stop_share_server_title) },
            text = { Text(AppStrings.ui_admin_stop_file_link_server_message) }
        )
    }
    // The divider is drawn only when the entry is visible.
    HorizontalDivider()
}
