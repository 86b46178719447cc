/*
 * Sets every setting the app stores through SettingsState and DrawerState, restarts the Koin graph
 * on the same data folder and checks that each value is read back. Turning on auto-capture also
 * sets the global LogCapture.enabled flag, so stop resets it to keep it from reaching later tests.
 */
package com.teldalor.shell

import com.teldalor.FreshAppData
import com.teldalor.di.initKoin
import com.teldalor.localization.AppLanguageMode
import com.teldalor.ui.state.main.DrawerState
import com.teldalor.ui.state.settings.SettingsState
import com.teldalor.utils.LogCapture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform

class SettingsStateTest {
    @get:Rule
    val app = FreshAppData()

    @After
    fun stop() {
        LogCapture.enabled = false
    }

    @Test
    fun everySettingIsKeptAcrossARestartOnTheSameDataFolder() {
        KoinPlatform.getKoin().get<SettingsState>().apply {
            setCustomColorEnabled(true)
            setSeedColorHex("#386A20")
            setAppLanguageMode(AppLanguageMode.SimplifiedChinese)
            setAutoCaptureLogs(true)
            setRootStartupRequestEnabled(true)
        }
        KoinPlatform.getKoin().get<DrawerState>().apply {
            updateShowDevice(false)
            updateShowSync(false)
            updateFileGridView(true)
        }
        // setAutoCaptureLogs takes effect on LogCapture at once, not only after a restart.
        assertTrue(LogCapture.enabled)

        // The restart rebuilds every state from the data folder, so each assertion below checks
        // the stored value rather than one kept in memory.
        stopKoin()
        initKoin()
        val settings = KoinPlatform.getKoin().get<SettingsState>()
        assertTrue(settings.customColorEnabled.value)
        assertEquals("#386A20", settings.seedColorHex.value)
        assertEquals(AppLanguageMode.SimplifiedChinese, settings.appLanguageMode.value)
        assertTrue(settings.autoCaptureLogs.value)
        assertTrue(settings.rootStartupRequestEnabled.value)
        val drawer = KoinPlatform.getKoin().get<DrawerState>()
        assertFalse(drawer.showDevice.value)
        // showNetwork was never changed, so this checks that its untouched value, true, also
        // survives the restart.
        assertTrue(drawer.showNetwork.value)
        assertFalse(drawer.showSync.value)
        assertTrue(drawer.fileGridView.value)
    }
}
