/*
 * Opens the file-share settings from the settings screen, sets the service port through its text
 * dialog, and proves the value outlives a rebuild of the Koin graph. The navigator starts with
 * SettingsScreen only, and the content always draws whichever route is last, so a click that
 * pushes a screen shows up in the composed UI. After the save, the test stops Koin and starts it
 * again, then reads both SettingsState and the raw Settings store.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.russhwolf.settings.Settings
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.di.initKoin
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.state.settings.SettingsState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import strings.AppStrings

@OptIn(ExperimentalTestApi::class)
class FileShareSettingsScreenTest {
    @get:Rule
    val app = FreshAppData()

    @Test
    fun portSetThroughItsDialogIsKeptAcrossARestart() = runComposeUiTest {
        val navigator = AppNavigator(listOf(SettingsScreen()))
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) {
                    (navigator.routes.last() as AppScreenRoute).Content()
                }
            }
        }
        // Clicking the tagged row should push FileShareSettingsScreen onto the navigator.
        onNodeWithTag("setting-fileShare").performClick()
        waitForIdle()
        assertEquals(FileShareSettingsScreen::class, navigator.routes.last()::class)

        // The text dialog exposes its input and confirm button through shared test tags.
        onNodeWithContentDescription(AppStrings.ui_modify_service_port).performClick()
        // A port below 1024 cannot be confirmed.
        onNodeWithTag("text-field-dialog:input").performTextReplacement("80")
        onNodeWithTag("text-field-dialog:confirm").assertIsNotEnabled()
        onNodeWithTag("text-field-dialog:input").performTextReplacement("12345")
        onNodeWithTag("text-field-dialog:confirm").assertIsEnabled().performClick()
        // The port is written asynchronously, so the test waits up to five seconds for
        // SettingsState to report it.
        waitUntil(timeoutMillis = 5_000) { KoinPlatform.getKoin().get<SettingsState>().fileSharePort.value == 12345 }

        // Restarting Koin builds a fresh SettingsState, which must load the port from storage
        // rather than from memory.
        stopKoin()
        initKoin()
        assertEquals(12345, KoinPlatform.getKoin().get<SettingsState>().fileSharePort.value)
        // The raw key is read with a default of 0, so a missing key fails this check.
        assertEquals(12345, KoinPlatform.getKoin().get<Settings>().getInt("settings.fileShare.port", 0))
    }
}
