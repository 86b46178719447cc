package com.teldalor.shell

import com.teldalor.FreshAppData
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.screen.main.NotificationScreen
import com.teldalor.ui.screen.settings.SettingsScreen
import com.teldalor.ui.state.main.MainState
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform

class MainStateTest {
    @get:Rule
    val app = FreshAppData()

    @Test
    fun drawerOpensClosesAndAModalDrawerClosesWhenAScreenIsOpened() {
        val mainState = KoinPlatform.getKoin().get<MainState>()
        val navigator = AppNavigator(listOf(SettingsScreen()))
        mainState.bindNavigator(navigator)

        mainState.updateExpandDrawer(true)
        assertTrue(mainState.isExpandDrawer.value)
        // Side column: the drawer stays open beside the pushed screen.
        mainState.pushScreen(NotificationScreen())
        assertTrue(mainState.isExpandDrawer.value)
        assertTrue(mainState.currentRoute is NotificationScreen)

        // Modal: opening a screen closes the drawer.
        mainState.updateNavigationDrawerPresentation(true)
        mainState.pushScreen(SettingsScreen())
        assertFalse(mainState.isExpandDrawer.value)

        // After the home stack goes away, nothing is pushed onto it.
        mainState.clearNavigator(navigator)
        assertTrue(mainState.currentRoute == null)
    }
}
