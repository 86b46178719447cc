/*
 * Tests device-to-device file sharing between two instances in the same process. Instance A comes
 * from Koin, and instance B is assembled by SecondInstance in a temp folder, with B's save
 * location pointed at the inbox folder. B's HTTP and device servers are started, a role row is
 * inserted and auto-authorize is switched on, so A's loopback connect pairs without any prompt.
 * One test then runs three share rounds in a fixed order (declined, auto-saved, banned), and each
 * round relies on the database and connection state the round before it left behind. The @After
 * hook stops both of B's servers.
 */
package com.teldalor.service.device

import com.teldalor.SecondInstance
import com.teldalor.FreshAppData
import com.teldalor.data.file.ShareHistoryDirection
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.notification.DeviceShareRequestAction
import com.teldalor.notification.handleDeviceShareRequest
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareStatus
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.Notification
import com.teldalor.utils.FileAccessPermission
import com.teldalor.utils.FileUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.mp.KoinPlatform
import java.io.File
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Instance A (the app's own, Koin) sends files to instance B (built from its pieces on free
 * ports), paired through B's auto-authorize.
 */
class DeviceShareTest {
    @get:Rule
    val app = FreshAppData()

    @get:Rule
    val temp = TemporaryFolder()

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Both getters resolve from Koin on every access, so they always return the instances
     * FreshAppData set up for the running test.
     */
    private val a: DeviceState get() = KoinPlatform.getKoin().get()
    private val aShare: FileShareState get() = KoinPlatform.getKoin().get()
    /**
     * This is lazy because TemporaryFolder can only create folders once its rule has run, and that
     * happens after field initializers.
     */
    private val inbox by lazy { temp.newFolder("inbox") }
    /**
     * B's settings are seeded with SAVE_FILE_LOCATION set to inbox, so accepted files land there.
     * Touching inbox here also creates the folder first.
     */
    private val second by lazy { SecondInstance(temp.newFolder("b")) { putString(FileShareState.SAVE_FILE_LOCATION, inbox.path) } }
    private val bDir get() = second.dir
    private val bDb get() = second.db
    private val bSettings get() = second.settings
    private val bSettingsState get() = second.settingsState
    private val bShare get() = second.share
    private val bNotifications get() = second.notifications
    /**
     * This is kept in a field so stop() can shut down B's device server; it stays null if the test
     * fails before creating it.
     */
    private var b: DeviceState? = null

    @After
    fun stop() {
        b?.stopServer()
        bShare.httpServer.stop()
    }

    /**
     * The condition is polled every 50 ms on the calling coroutine. After 10 s, withTimeout fails
     * the test with a timeout exception.
     */
    private suspend fun waitFor(condition: () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(50) }

    /**
     * This finds B's pending share prompt by its "request_kind" metadata. Null means no prompt is
     * showing, either because it was answered or because none was raised.
     */
    private fun shareRequest(): Notification? = bNotifications.notifications.firstOrNull { it.metadata["request_kind"] == "Share" }

    @Test
    fun declinedSendIsRejectedAutoSavedSendArrivesBannedSenderIsRefused() = runBlocking {
        // The instance is also stored in the field so @After can stop its server.
        val b = DeviceState(bSettings, bDb, bSettingsState, bNotifications, bShare, bDir).also { this@DeviceShareTest.b = it }
        bShare.httpServer.start(bSettingsState.fileSharePort.value)
        b.startServer()
        // In the fresh database this first role row is expected to be id 1, which the
        // auto-authorize role setting on the next line refers to.
        bDb.driver.execute(null, "INSERT INTO device_role (name) VALUES ('viewer')", 0)
        bSettingsState.setFileShareAutoAuthorizeRoleId(1)
        bSettingsState.setFileShareAutoAuthorizeDeviceConnect(true)
        // This connects to B's fileSharePort, the same port B's HTTP server was started on.
        a.connectDeviceByAddress("127.0.0.1", bSettingsState.fileSharePort.value)
        // single() fails if pairing produced no socket device or more than one.
        val peer = a.socketDevices.single()

        val outbox = temp.newFolder("out")
        File(outbox, "a.txt").writeText("hello")
        File(outbox, "docs").mkdirs()
        File(outbox, "docs/b.txt").writeText("world")
        // The folder "docs" is passed as one entry, and its file later arrives as docs/b.txt, so
        // folders travel with their contents.
        val files = listOf("a.txt", "docs").map { FileUtils.getFile(FileAccessPermission.Allowed, File(outbox, it).path).getOrThrow() }
        aShare.shareToDevices[peer.id] = false to files

        // Declined: the sender sees Rejected, nothing arrives.
        a.share(peer)
        waitFor { shareRequest() != null }
        // The sender stays WAITING while B's prompt is unanswered.
        assertEquals(FileShareStatus.WAITING, aShare.sendFile[peer.id])
        // B's connection record for A is keyed by A's device id, and the same record is reused in
        // every round.
        val sender = b.remoteDeviceConnections.getValue(a.deviceId)
        handleDeviceShareRequest(sender, DeviceShareRequestAction.DeclineRequest, bDb, b, bShare.settings.saveFileLocation)
        waitFor { aShare.sendFile[peer.id] == FileShareStatus.REJECTED }
        assertTrue(inbox.listFiles()!!.isEmpty())

        // AutoSave: the files arrive in the save location and the sender is remembered.
        a.share(peer)
        waitFor { shareRequest() != null }
        handleDeviceShareRequest(sender, DeviceShareRequestAction.AutoSave, bDb, b, bShare.settings.saveFileLocation)
        waitFor { aShare.sendFile[peer.id] == FileShareStatus.COMPLETED }
        assertEquals("hello", File(inbox, "a.txt").readText())
        assertEquals("world", File(inbox, "docs/b.txt").readText())
        // AutoSave remembers the sender as AUTO_CONNECT; single() also proves only one row exists
        // for it.
        assertEquals(DeviceConnectType.AUTO_CONNECT, bDb.deviceReceiveShareQueries.selectAll().executeAsList().single().connectionType)
        // No status filter is applied here, so single() also shows that the declined round left no
        // incoming history entry.
        val received = bShare.historyStore.query(ShareHistoryDirection.INCOMING, null).single()
        assertEquals(FileShareStatus.COMPLETED, received.status)
        // The receiver's row has what came in (5 + 5 bytes) and where it came from.
        assertEquals(10L, received.size)
        assertEquals("127.0.0.1", received.deviceAddress)
        // An answered request no longer shows as a prompt.
        assertTrue(shareRequest() == null)

        // Banned: refused at once, without asking.
        bDb.deviceReceiveShareQueries.upsert(a.deviceId, sender.name, "", DeviceConnectType.PERMANENTLY_BANNED)
        a.share(peer)
        waitFor { aShare.sendFile[peer.id] == FileShareStatus.REJECTED }
        // The refusal happens without raising any prompt on B.
        assertTrue(shareRequest() == null)
    }
}
