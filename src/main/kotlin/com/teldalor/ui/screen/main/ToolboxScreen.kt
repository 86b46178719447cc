/*
 * Shows a grid of tool tiles, and tapping a tile pushes that tool's management screen onto the app
 * navigator. Content reads the navigator from the composition, builds one remembered navigation
 * callback per destination, and pairs each with a title and icon in a ToolboxEntry. AppScaffold
 * supplies a top bar whose back button pops this screen. The grid lays out the entries in list
 * order.
 */
package com.teldalor.ui.screen.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.SettingsEthernet
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.screen.device.DeviceScreen
import com.teldalor.ui.screen.file.filter.FileFilterScreen
import com.teldalor.ui.screen.file.share.FileShareManageScreen
import com.teldalor.ui.screen.mcp.McpManageScreen
import com.teldalor.ui.screen.network.NetworkManageScreen
import com.teldalor.ui.screen.sync.SyncManageScreen
import com.teldalor.ui.screen.webrtc.WebRtcRoomManageScreen
import strings.AppStrings

class ToolboxScreen : AppScreenRoute {

    /**
     * Overrides the key only to return the interface's own default, so this screen's route key is
     * whatever AppScreenRoute computes.
     */
    override val routeKey: String get() = super.routeKey

    @Composable
    override fun Content() {
        // The screen needs a navigator supplied by an enclosing composition and reads it with
        // currentOrThrow instead of a nullable lookup.
        val navigator = LocalAppNavigator.currentOrThrow

        // Each callback is remembered with the navigator as key, so it keeps the same identity
        // across recompositions and is rebuilt only when the navigator changes.
        val goDevice = remember(navigator) { { navigator.push(DeviceScreen()) } }
        val goWebRtc = remember(navigator) { { navigator.push(WebRtcRoomManageScreen()) } }
        val goFileShare = remember(navigator) { { navigator.push(FileShareManageScreen()) } }
        val goNetwork = remember(navigator) { { navigator.push(NetworkManageScreen()) } }
        // SyncManageScreen is passed without a constructor call, so every tap pushes the same
        // instance. The other destinations get a new screen on each tap; goMcp works the same way
        // as goSync.
        val goSync = remember(navigator) { { navigator.push(SyncManageScreen) } }
        val goFileFilter = remember(navigator) { { navigator.push(FileFilterScreen()) } }
        val goMcp = remember(navigator) { { navigator.push(McpManageScreen) } }

        // The list is rebuilt on every recomposition, and its order is the tile order. Titles
        // double as grid keys, so they must stay distinct.
        val tools = listOf(
            ToolboxEntry(AppStrings.ui_device_management, Icons.Default.Devices, goDevice),
            ToolboxEntry(AppStrings.ui_cross_network_management, Icons.Default.Link, goWebRtc),
            ToolboxEntry(AppStrings.ui_share_management, Icons.Default.Share, goFileShare),
            ToolboxEntry(AppStrings.ui_network_management, Icons.Default.Language, goNetwork),
            ToolboxEntry(AppStrings.ui_synchronization_management, Icons.Default.Sync, goSync),
            ToolboxEntry(AppStrings.ui_filter_type, Icons.Default.GridView, goFileFilter),
            ToolboxEntry(AppStrings.ui_mcp, Icons.Default.SettingsEthernet, goMcp),
        )

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.ui_toolbox) },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = AppStrings.cd_back)
                        }
                    },
                )
            },
        ) { paddingValues ->
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 108.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            ) {
                // Lazy grids reject duplicate keys, so two entries with the same title would fail.
                // The constant contentType lets every tile reuse the same item composition.
                items(
                    items = tools,
                    key = { it.title },
                    contentType = { "toolbox_entry" }
                ) { tool ->
                    ToolboxEntryItem(entry = tool)
                }
            }
        }
    }
}
