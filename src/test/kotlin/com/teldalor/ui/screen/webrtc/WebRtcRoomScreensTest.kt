/*
 * Covers the WebRTC room edit and manage screens and the room search and source helpers. The
 * screens are composed under the app theme with a navigator, and saved rooms are read from
 * WebRtcRoomState in Koin. The edit test first shows a bad room id being refused without leaving
 * the screen. It then runs the connection test against a port with nothing listening and saves a
 * good room. The delete test confirms through a dialog before the room is removed.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.data.main.webrtc.WebRtcRoomInput
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.state.main.WebRtcRoomState
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import java.net.ServerSocket
import strings.AppStrings
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class WebRtcRoomScreensTest {
    @get:Rule
    val app = FreshAppData()

    private val roomState get() = KoinPlatform.getKoin().get<WebRtcRoomState>()

    @Test
    fun editScreenRefusesABadRoomIdTestsTheServerAndSavesAGoodOne() = runComposeUiTest {
        // The port is bound and then closed at once, so nothing listens there and the connection
        // test must fail.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The edit screen sits on the manage screen, so a successful save is seen as the stack
        // dropping to one route.
        val navigator = AppNavigator(listOf(WebRtcRoomManageScreen(), WebRtcRoomEditScreen()))
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) { (navigator.routes.last() as AppScreenRoute).Content() }
            }
        }
        onNodeWithTag("webrtc-room-name").performTextInput("Lab")
        onNodeWithTag("webrtc-room-url").performTextInput("ws://localhost:$closedPort/signal")
        // The space and the "!" make this room id invalid.
        onNodeWithTag("webrtc-room-id").performTextInput("bad id!")
        onNodeWithContentDescription(AppStrings.ui_save).performClick()
        waitForIdle()
        onNodeWithText(AppStrings.webrtc_invalid_room_id).assertExists()
        assertTrue(roomState.rooms.isEmpty())
        // Two routes mean the edit screen stayed open after the refusal.
        assertEquals(2, navigator.routes.size)

        // The field is cleared first because performTextInput adds to the existing text.
        onNodeWithTag("webrtc-room-id").performTextClearance()
        onNodeWithTag("webrtc-room-id").performTextInput("lab-room-1")
        // The test button against a server that is not there shows the failure.
        onNodeWithText(AppStrings.ui_test_connection, useUnmergedTree = true).performClick()
        // Only the text before the first placeholder is matched, so the check works whatever error
        // detail is filled in.
        val failed = AppStrings.webrtc_test_failed_arg0.substringBefore("%")
        // Allows up to 15 seconds for the failed connection attempt to report.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(failed, substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription(AppStrings.ui_save).performClick()
        waitUntil(timeoutMillis = 5_000) { navigator.routes.size == 1 }
        assertEquals(listOf("lab-room-1"), roomState.rooms.map { it.roomId })
    }

    @Test
    fun deletingARoomAsksFirst() = runComposeUiTest {
        // The room is saved through the state directly, since saving is not what this test is
        // about.
        runBlocking { roomState.save(WebRtcRoomInput("Lab", "ws://localhost:9/signal", "lab-room-1")) }
        val navigator = AppNavigator(listOf(WebRtcRoomManageScreen()))
        setContent {
            TeldaLorAppTheme {
                CompositionLocalProvider(LocalAppNavigator provides navigator) { WebRtcRoomManageScreen().Content() }
            }
        }
        onNodeWithContentDescription(AppStrings.ui_more_actions).performClick()
        onNodeWithText(AppStrings.webrtc_delete_room).performClick()
        // assertExists throws until the dialog appears, so runCatching turns it into a condition
        // to poll.
        waitUntil(timeoutMillis = 5_000) { runCatching { onNodeWithText(webRtcRoomDeleteConfirmMessage("Lab")).assertExists() }.isSuccess }
        // The room is still stored while the confirmation is open.
        assertEquals(1, roomState.rooms.size)
        onNodeWithText(AppStrings.android_action_delete).performClick()
        waitUntil(timeoutMillis = 5_000) { roomState.rooms.isEmpty() }
    }

    @Test
    fun roomSearchAndSourcesFollowTheRules() {
        // The search trims the keyword and matches name, room id or source; the URL only where shown.
        assertTrue(webRtcRoomMatchesSearch("my lab", "ws://x", "r-1", WebRtcRoomSource.Other, "  Lab "))
        assertTrue(webRtcRoomMatchesSearch("a", "ws://signal.example", "r-1", WebRtcRoomSource.Other, "signal"))
        assertFalse(webRtcRoomMatchesSearch("a", "ws://signal.example", "r-1", WebRtcRoomSource.Official, "signal"))
        // A blank keyword matches any room.
        assertTrue(webRtcRoomMatchesSearch("a", "", "r-1", WebRtcRoomSource.Other, " "))
        // Signed out only the rooms added by hand are offered; a pro source falls back to them.
        assertEquals(listOf(WebRtcRoomSource.Other), webRtcRoomSourceOptions(false))
        assertEquals(WebRtcRoomSource.Other, resolveWebRtcRoomSource(WebRtcRoomSource.Official, false))
        // With signed-in true, a non-Other source is kept as it is.
        assertEquals(WebRtcRoomSource.CloudFlare, resolveWebRtcRoomSource(WebRtcRoomSource.CloudFlare, true))
    }
}
