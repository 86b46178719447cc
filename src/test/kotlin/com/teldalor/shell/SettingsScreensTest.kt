/*
 * Opens each row of the settings screen in turn and checks that it pushes the matching screen. On
 * some of those screens it flips a few controls, and at the end it reads the stored results from
 * SettingsState and DrawerState. The navigator is hosted by hand and only its top route is
 * rendered, so every push and pop shows up after waitForIdle. The about screen's log switch turns
 * on the global LogCapture.enabled flag, which is why stop clears it after the test.
 */
package com.teldalor.shell

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.localization.AppLanguageMode
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.screen.settings.AboutSoftwareScreen
import com.teldalor.ui.screen.settings.AppearanceSettingsScreen
import com.teldalor.ui.screen.settings.DeveloperSettingsScreen
import com.teldalor.ui.screen.settings.DirectoriesSettingsScreen
import com.teldalor.ui.screen.settings.LaboratorySettingsScreen
import com.teldalor.ui.screen.settings.PageSettingsScreen
import com.teldalor.ui.screen.settings.PermissionSettingsScreen
import com.teldalor.ui.screen.settings.SettingsScreen
import com.teldalor.ui.state.main.DrawerState
import com.teldalor.ui.state.settings.SettingsState
import com.teldalor.ui.state.file.FileState
import com.teldalor.utils.LogCapture
import com.teldalor.utils.PathUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform

@OptIn(ExperimentalTestApi::class)
class SettingsScreensTest {
    @get:Rule
    val app = FreshAppData()

    @After
    fun stop() {
        LogCapture.enabled = false
    }

    @Test
    fun eachSettingsRowOpensItsScreenAndItsSwitchesChangeTheStore() = runComposeUiTest {
        val navigator = AppNavigator(listOf(SettingsScreen()))
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) {
                    (navigator.routes.last() as AppScreenRoute).Content()
                }
            }
        }
        // Rows are visited in this map's order, and each click must push exactly one screen of the
        // listed class.
        val rows = mapOf(
            "appearance" to AppearanceSettingsScreen::class,
            "page" to PageSettingsScreen::class,
            "directories" to DirectoriesSettingsScreen::class,
            "permissions" to PermissionSettingsScreen::class,
            "laboratory" to LaboratorySettingsScreen::class,
            "developer" to DeveloperSettingsScreen::class,
            "about" to AboutSoftwareScreen::class,
        )
        rows.forEach { (id, screen) ->
            onNodeWithTag("setting-$id").performClick()
            waitForIdle()
            assertEquals(screen, navigator.routes.last()::class)
            when (id) {
                "appearance" -> {
                    onNodeWithTag("custom-color-switch").performClick()
                    // Picks the seed tile whose tag carries the same hex value that is asserted at
                    // the end.
                    onNodeWithTag("seed-#B3261E").performClick()
                    onNodeWithTag("language-English").performClick()
                }
                "page" -> onAllNodes(isToggleable())[0].performClick()
                "directories" -> {
                    // A folder opens in the file browser at the bottom of the stack.
                    val dataPath = PathUtils.getDataPath()
                    // Directory tags carry the full path, so the data folder's tag is built from
                    // getDataPath.
                    onNodeWithTag("directory-$dataPath").performClick()
                    waitUntil(timeoutMillis = 5_000) { KoinPlatform.getKoin().get<FileState>().path.value == dataPath }
                    waitForIdle()
                    // Opening a folder pops back to the root and leaves one route, so the
                    // directories screen is pushed again and the shared pop below has something to
                    // remove.
                    assertEquals(1, navigator.routes.size)
                    navigator.push(DirectoriesSettingsScreen())
                }
                "about" -> onNodeWithTag("auto-capture-logs").performClick()
            }
            // Returning to the settings root before the next row keeps routes.last() equal to the
            // screen that row pushes.
            navigator.pop()
            waitForIdle()
        }
        val settings = KoinPlatform.getKoin().get<SettingsState>()
        assertTrue(settings.customColorEnabled.value)
        assertEquals("#B3261E", settings.seedColorHex.value)
        assertEquals(AppLanguageMode.English, settings.appLanguageMode.value)
        assertTrue(settings.autoCaptureLogs.value)
        // Among the screens visited, only the page screen's first toggle touches the drawer
        // settings, and the test expects it to have turned showDevice off.
        assertFalse(KoinPlatform.getKoin().get<DrawerState>().showDevice.value)
    }
}
