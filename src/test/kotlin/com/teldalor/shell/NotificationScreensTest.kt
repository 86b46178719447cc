/*
 * Hosts NotificationScreen on its own, with two errors logged through the attached
 * ErrorLogReporter, and walks through its list and detail. A long press selects the older
 * notification, and the selection bar marks only that one read. A tap on the newer one opens its
 * detail and marks it read. In the detail, delete needs a confirmation before the notification is
 * gone and the navigator is back on the list.
 */
package com.teldalor.shell

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.notification.ErrorLogReporter
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.screen.main.NotificationDetailScreen
import com.teldalor.ui.screen.main.NotificationScreen
import com.teldalor.ui.state.main.NotificationState
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.util.logging.Logger

@OptIn(ExperimentalTestApi::class)
class NotificationScreensTest {
    @get:Rule
    val app = FreshAppData()

    @Test
    fun listSelectsAndMarksReadAndTheDetailDeletesAfterConfirming() = runComposeUiTest {
        val state = KoinPlatform.getKoin().get<NotificationState>()
        ErrorLogReporter.attach(state)
        Logger.getLogger("first").severe("first error")
        Logger.getLogger("second").severe("second error")
        // Destructuring takes the first two list entries; the names rely on the list putting the
        // later error first.
        val (newer, older) = state.notifications
        val navigator = AppNavigator(listOf(NotificationScreen()))
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) {
                    (navigator.routes.last() as AppScreenRoute).Content()
                }
            }
        }
        // Long press starts selection; the bar marks the selection read.
        onNodeWithTag("notification-${older.id}").performTouchInput { longClick() }
        // Mark-read acts on the selection alone, so the newer notification must stay unread.
        onNodeWithTag("selection-mark-read").performClick()
        waitForIdle()
        assertTrue(state.notifications.first { it.id == older.id }.isRead)
        assertTrue(!state.notifications.first { it.id == newer.id }.isRead)

        // A tap opens the detail and marks it read; delete asks first.
        onNodeWithTag("notification-${newer.id}").performClick()
        waitForIdle()
        // Opening the detail also marks it read, so at this point every notification is read.
        assertTrue(navigator.routes.last() is NotificationDetailScreen)
        assertTrue(state.notifications.all { it.isRead })
        onNodeWithTag("detail-delete").performClick()
        // useUnmergedTree matches the confirm text on its own node rather than on a merged parent.
        onNodeWithText(AppStrings.ui_delete, useUnmergedTree = true).performClick()
        // Waits on the state until the deletion has happened, then waitForIdle lets the
        // navigator's return to the list reach the UI.
        waitUntil { state.notifications.none { it.id == newer.id } }
        waitForIdle()
        assertTrue(navigator.routes.last() is NotificationScreen)
    }
}
