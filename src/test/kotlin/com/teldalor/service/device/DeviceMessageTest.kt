/*
 * Tests sending a message in each direction, storing a failed send and retrying it, and sending
 * from the conversation screen. paired() brings both instances up. It gives A's device server a
 * free port before starting it, and starts B's share HTTP server on B's file-share port. It then
 * adds a role to B's database, makes it B's auto-authorize role, and has A connect by address.
 * stop() shuts the servers down after each test, and FreshAppData then stops Koin.
 */
package com.teldalor.service.device

import com.teldalor.SecondInstance
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.russhwolf.settings.Settings
import com.teldalor.FreshAppData
import com.teldalor.TeldaLorAppTheme
import com.teldalor.notification.RequestNotificationFactory
import com.teldalor.service.message.DeviceMessageDirection
import com.teldalor.service.message.DeviceMessageStatus
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.screen.device.DeviceMessageScreen
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Two instances in one JVM, paired A → B with auto-authorize: "A" is the app's own (Koin), "B" is
 * built from its pieces over its own data folder and free ports.
 */
@OptIn(ExperimentalTestApi::class)
class DeviceMessageTest {
    @get:Rule
    val app = FreshAppData()

    @get:Rule
    val temp = TemporaryFolder()

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private val a: DeviceState get() = KoinPlatform.getKoin().get()
    /**
     * B is built only when a test first uses it, after the TemporaryFolder rule has set up its
     * root.
     */
    private val second by lazy { SecondInstance(temp.newFolder("b")) }
    private val bDir get() = second.dir
    private val bDb get() = second.db
    private val bSettings get() = second.settings
    private val bSettingsState get() = second.settingsState
    private val bShare get() = second.share
    private val bNotifications get() = second.notifications
    /**
     * This holds the latest B so that stop() can stop it; each startB call replaces it.
     */
    private var b: DeviceState? = null

    private fun startB(): DeviceState = DeviceState(bSettings, bDb, bSettingsState, bNotifications, bShare, bDir).also {
        b = it
        it.startServer()
    }

    /** Starts A's and B's device servers and pairs A with B (B lets A in at once). */
    private fun paired(): DeviceState = runBlocking {
        // The port is set before startServer so that A's server binds a free port.
        KoinPlatform.getKoin().get<Settings>().putInt(DeviceState.DEVICE_HTTPS_PORT, freePort())
        a.startServer()
        val b = startB()
        bShare.httpServer.start(bSettingsState.fileSharePort.value)
        // This is the first row in a fresh table, and the id passed next assumes it got 1.
        bDb.driver.execute(null, "INSERT INTO device_role (name) VALUES ('viewer')", 0)
        bSettingsState.setFileShareAutoAuthorizeRoleId(1)
        bSettingsState.setFileShareAutoAuthorizeDeviceConnect(true)
        // With auto-authorize on, B lets A in without a pending request, so this returns already
        // connected.
        a.connectDeviceByAddress("127.0.0.1", bSettingsState.fileSharePort.value)
        b
    }

    @After
    fun stop() {
        a.stopServer()
        b?.stopServer()
        bShare.httpServer.stop()
    }

    @Test
    fun messageEachWayAndAFailedSendIsRetriedOnceThePeerIsBack() = runBlocking {
        val b = paired()
        // A's only endpoint is B.
        val toB = a.deviceMessageEndpoints().single()
        assertTrue(a.sendDeviceMessage(toB, "hello B").isSuccess)
        // Long.MAX_VALUE cursors start loading from the newest message; 50 is the limit.
        val received = b.loadOlderDeviceMessages(a.deviceId, Long.MAX_VALUE, Long.MAX_VALUE, 50).single()
        assertEquals("hello B" to DeviceMessageDirection.Incoming, received.body to received.direction)
        // B's notification opens the conversation with A.
        val notification = bNotifications.notifications.single()
        // The notification's metadata names A as the device whose conversation it opens.
        assertEquals(a.deviceId, RequestNotificationFactory.messageDevice(notification.metadata)?.first)

        // B answers over the peer connected to it.
        b.sendDeviceMessage(b.deviceMessageEndpoints().single(), "hello A").getOrThrow()
        // Messages come newest first, so B's reply is listed before A's message.
        assertEquals(listOf("hello A", "hello B"), a.loadOlderDeviceMessages(b.deviceId, Long.MAX_VALUE, Long.MAX_VALUE, 50).map { it.body })

        // B stopped: the send fails and is stored as failed; retried once B is back it arrives.
        b.stopServer()
        assertTrue(a.sendDeviceMessage(toB, "are you there").isFailure)
        // A limit of 1 returns only the newest message, the failed one.
        val failed = a.loadOlderDeviceMessages(b.deviceId, Long.MAX_VALUE, Long.MAX_VALUE, 1).single()
        assertEquals("are you there" to DeviceMessageStatus.Failed, failed.body to failed.status)
        // This new DeviceState for B uses the same settings, database and folder, so it keeps B's
        // device id and ports.
        val again = startB()
        assertTrue(a.retryDeviceMessage(toB, failed.messageId).isSuccess)
        assertEquals(DeviceMessageStatus.Sent, a.loadOlderDeviceMessages(b.deviceId, Long.MAX_VALUE, Long.MAX_VALUE, 1).single().status)
        assertEquals("are you there", again.loadOlderDeviceMessages(a.deviceId, Long.MAX_VALUE, Long.MAX_VALUE, 1).single().body)
    }

    @Test
    fun conversationScreenSendsTheDraft() = runComposeUiTest {
        val b = paired()
        // The only route is the conversation with B, using A's endpoint to B.
        val navigator = AppNavigator(listOf(DeviceMessageScreen(b.deviceId, "B", a.deviceMessageEndpoints().single())))
        setContent {
            TeldaLorAppTheme {
                // Only the last route's content is composed, inside the theme and the navigator
                // local.
                CompositionLocalProvider(LocalAppNavigator provides navigator) { (navigator.routes.last() as DeviceMessageScreen).Content() }
            }
        }
        onNodeWithTag("message-draft").performTextInput("from the screen")
        onNodeWithText(AppStrings.ui_send).performClick()
        // The send runs in the background, so this polls B's store for up to 10 seconds.
        waitUntil(timeoutMillis = 10_000) { runBlocking { b.loadOlderDeviceMessages(a.deviceId, Long.MAX_VALUE, Long.MAX_VALUE, 50) }.isNotEmpty() }
        waitForIdle()
        // The sent draft is shown in the conversation.
        onNodeWithText("from the screen").assertExists()
        assertEquals("from the screen", runBlocking { b.loadOlderDeviceMessages(a.deviceId, Long.MAX_VALUE, Long.MAX_VALUE, 50) }.single().body)
    }
}
