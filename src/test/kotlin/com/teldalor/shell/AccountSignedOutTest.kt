/*
 * Renders the notification screen with no account signed in. It checks that the Account tab, the
 * Announcement tab and the about screen's update check all show a signed-out marker. The screen is
 * hosted by hand: the theme wraps a CompositionLocalProvider that hands the navigator to the top
 * route's Content.
 */
package com.teldalor.shell

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.screen.main.NotificationScreen
import com.teldalor.ui.screen.settings.AboutSoftwareScreen
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class AccountSignedOutTest {
    @get:Rule
    val app = FreshAppData()

    @Test
    fun accountTabsAndTheUpdateCheckShowTheSignedOutState() = runComposeUiTest {
        val navigator = AppNavigator(listOf(NotificationScreen()))
        setContent {
            TeldaLorAppTheme {
                // routes.last() is read during composition, so after the push below the
                // recomposition shows AboutSoftwareScreen in place of the notification screen.
                CompositionLocalProvider(LocalAppNavigator provides navigator) {
                    (navigator.routes.last() as AppScreenRoute).Content()
                }
            }
        }
        onNodeWithTag("notification-tab-Account").performClick()
        onNodeWithTag("notification-signed-out").assertIsDisplayed()
        onNodeWithTag("notification-tab-Announcement").performClick()
        onNodeWithTag("notification-signed-out").assertIsDisplayed()

        navigator.push(AboutSoftwareScreen())
        waitForIdle()
        onNodeWithTag("check-updates").performClick()
        // useUnmergedTree matches the tag on its own node even when its semantics are merged into
        // a parent.
        onNodeWithTag("update-signed-out", useUnmergedTree = true).assertIsDisplayed()
    }
}
