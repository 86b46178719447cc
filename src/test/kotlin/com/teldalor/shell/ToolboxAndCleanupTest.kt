/*
 * Checks that each toolbox tile pushes its management screen. It also checks that a data cleanup
 * limited to notifications wipes the stored notifications but keeps the settings across a Koin
 * restart. The tile test hosts ToolboxScreen by hand. The cleanup test works on the states from
 * Koin and restarts the graph on the same data folder to read what was left.
 */
package com.teldalor.shell

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.cleanup.ApplicationDataCleanupCategory
import com.teldalor.cleanup.ApplicationDataCleanupState
import com.teldalor.di.initKoin
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.screen.device.DeviceScreen
import com.teldalor.ui.screen.file.filter.FileFilterScreen
import com.teldalor.ui.screen.file.share.FileShareManageScreen
import com.teldalor.ui.screen.main.ToolboxScreen
import com.teldalor.ui.screen.mcp.McpManageScreen
import com.teldalor.ui.screen.network.NetworkManageScreen
import com.teldalor.ui.screen.sync.SyncManageScreen
import com.teldalor.ui.screen.webrtc.WebRtcRoomManageScreen
import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.ui.state.settings.SettingsState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import strings.AppStrings

@OptIn(ExperimentalTestApi::class)
class ToolboxAndCleanupTest {
    @get:Rule
    val app = FreshAppData()

    @Test
    fun eachToolboxTilePushesItsManagementScreen() = runComposeUiTest {
        val navigator = AppNavigator(listOf(ToolboxScreen()))
        setContent {
            TeldaLorAppTheme {
                // routes.first() is composed, not last(), so the toolbox screen stays rendered and
                // each push is checked on the navigator alone.
                CompositionLocalProvider(LocalAppNavigator provides navigator) {
                    (navigator.routes.first() as AppScreenRoute).Content()
                }
            }
        }
        // Tile tags are built from the localized titles in AppStrings, so the keys follow the
        // loaded strings.
        val tiles = mapOf(
            AppStrings.ui_device_management to DeviceScreen::class,
            AppStrings.ui_cross_network_management to WebRtcRoomManageScreen::class,
            AppStrings.ui_share_management to FileShareManageScreen::class,
            AppStrings.ui_network_management to NetworkManageScreen::class,
            AppStrings.ui_synchronization_management to SyncManageScreen::class,
            AppStrings.ui_filter_type to FileFilterScreen::class,
            AppStrings.ui_mcp to McpManageScreen::class,
        )
        tiles.forEach { (title, screen) ->
            onNodeWithTag("toolbox-$title").performClick()
            waitForIdle()
            assertEquals(screen, navigator.routes.last()::class)
            // Popping after each check keeps the stack at one route, so routes.last() is the newly
            // pushed screen every time.
            navigator.pop()
        }
    }

    @Test
    fun dataCleanupErasesTheChosenDataOnly() = runBlocking {
        val koin = KoinPlatform.getKoin()
        // A setting outside the chosen category, checked after the restart to show it was left
        // alone.
        koin.get<SettingsState>().setCustomColorEnabled(true)
        // Upserted with a fixed id so there is a stored notification for the cleanup to remove.
        koin.get<NotificationState>().upsert(Notification(id = 1, title = "kept until cleanup"))
        val result = koin.get<ApplicationDataCleanupState>().requestCleanup(
            setOf(ApplicationDataCleanupCategory.Notifications)
        )
        // requestCleanup returns a Result, and isSuccess says only that the call did not fail; the
        // restart below checks what was actually erased.
        assertTrue(result.isSuccess)

        // The restart reloads from the data folder, so the checks see stored data rather than
        // in-memory state.
        stopKoin()
        initKoin()
        assertTrue(KoinPlatform.getKoin().get<NotificationState>().notifications.isEmpty())
        assertTrue(KoinPlatform.getKoin().get<SettingsState>().customColorEnabled.value)
    }
}
