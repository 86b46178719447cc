/*
 * Builds a settings screen of five switches, each bound to one flag of the injected DrawerState.
 * Each flag is read as Compose state from its flow, so a switch shows the current value and the
 * screen recomposes when that flow emits. Each row is handed an updater object built from
 * drawerState. All five rows sit in one scrolling column under a top bar whose back button pops
 * the navigator.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.main.DrawerState
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Switches for the drawer's Device / Network / Sync / WebRTC sections and grid or list file view.
 */
class PageSettingsScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val drawerState = koinInject<DrawerState>()
        // Each collectAsState call subscribes to one flag, so a change made from anywhere that
        // updates the flow is reflected here too.
        val showDevice by drawerState.showDevice.collectAsState()
        val showNetwork by drawerState.showNetwork.collectAsState()
        val showSync by drawerState.showSync.collectAsState()
        val showWebRtc by drawerState.showWebRtc.collectAsState()
        // fileGridView is not a drawer section, but it uses the same row and the same updater
        // pattern as the four visibility flags.
        val fileGridView by drawerState.fileGridView.collectAsState()
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.settings_page_title) },
                    navigationIcon = { IconButton(onClick = { navigator.pop() }) { SettingsBackIcon() } },
                )
            },
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                // Arguments are title, description, current value and updater.
                // remember(drawerState) keeps one updater instance across recompositions and
                // builds a new one only if a different DrawerState is injected.
                PageVisibilitySwitchItem(
                    AppStrings.settings_page_show_device, AppStrings.settings_page_show_device_description, showDevice,
                    remember(drawerState) { ShowDeviceUpdater(drawerState) },
                )
                PageVisibilitySwitchItem(
                    AppStrings.settings_page_show_network, AppStrings.settings_page_show_network_description, showNetwork,
                    remember(drawerState) { ShowNetworkUpdater(drawerState) },
                )
                PageVisibilitySwitchItem(
                    AppStrings.settings_page_show_sync, AppStrings.settings_page_show_sync_description, showSync,
                    remember(drawerState) { ShowSyncUpdater(drawerState) },
                )
                PageVisibilitySwitchItem(
                    AppStrings.settings_page_show_webrtc, AppStrings.settings_page_show_webrtc_description, showWebRtc,
                    remember(drawerState) { ShowWebRtcUpdater(drawerState) },
                )
                // The grid or list choice is the last row and follows the same keyed-remember rule
                // as the rows above.
                PageVisibilitySwitchItem(
                    AppStrings.settings_page_file_grid, AppStrings.settings_page_file_grid_description, fileGridView,
                    remember(drawerState) { FileGridViewUpdater(drawerState) },
                )
            }
        }
    }
}
