/*
 * Runs two DeviceState instances through a WebRTC room on a local signaling server. Both join the
 * same room, then A opens a peer session to B. Over that session A lists and downloads a file from
 * a folder that B's role grants read access to, and then drops the peer. A second test checks the
 * connection tester's result for a reachable signaling URL and for an unreachable one. The
 * signaling server and the lazily built second instance are shared fields, and stop tears down B,
 * then A, then the server after every test.
 */
package com.teldalor.service.webrtc

import com.teldalor.FreshAppData
import com.teldalor.SecondInstance
import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.service.webrtc.controller.core.WebRtcPeerSessionState
import com.teldalor.service.webrtc.models.WebRtcConnectionStatus
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.webrtc.signaling.SignalingServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.mp.KoinPlatform
import java.io.File
import java.net.InetAddress
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Two instances in one room of the signaling stand-in: "A" is the app's own (Koin), "B" a second
 * instance letting any device in with a role reading one folder. The peer connection runs over
 * the machine's own network address (WebRTC gathers none on loopback).
 */
class WebRtcRoomConnectionTest {
    @get:Rule
    val app = FreshAppData()

    @get:Rule
    val temp = TemporaryFolder()

    private val loopback = InetAddress.getLoopbackAddress().hostAddress
    private val signaling = SignalingServer(loopback, 0)
    /**
     * Lazy so that temp.newFolder runs only after the TemporaryFolder rule has created its root,
     * and only in the test that needs B.
     */
    private val second by lazy { SecondInstance(temp.newFolder("b")) }
    /**
     * Kept in a field so stop can tear B down even when an assertion fails midway; it stays null
     * in the tester test.
     */
    private var b: DeviceState? = null

    @After
    fun stop() {
        // With ?. the tester test, which never builds B, skips both calls.
        b?.disconnectWebRtcRoom()
        b?.stopServer()
        // A is the Koin-provided DeviceState, so it is fetched from the container again rather
        // than from a field.
        KoinPlatform.getKoin().get<DeviceState>().disconnectWebRtcRoom()
        signaling.stop()
    }

    /**
     * Polls condition every 20 ms until it holds; after 30 s the check throws
     * IllegalStateException with a message such as "timed out waiting for B to list A".
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun twoPeersJoinConnectAndBrowseAFolderOfTheOther() = runBlocking {
        val room = WebRtcRoomProfile(name = "home", wssUrl = "ws://$loopback:${signaling.start()}/", roomId = "home-room")
        val shared = temp.newFolder("shared").apply { File(this, "a.txt").writeText("hello") }
        val a = KoinPlatform.getKoin().get<DeviceState>()
        // B is built by hand from the second instance's own settings, database and folders, so its
        // deviceId differs from A's; also{} stores it for stop.
        val b = DeviceState(second.settings, second.db, second.settingsState, NotificationState(), second.share, second.dir).also { b = it }
        b.startServer()
        // These three inserts create role 1 with one read permission on shared; the join row's ids
        // 1 and 1 rely on a fresh database numbering its first role and first permission as 1.
        second.db.driver.execute(null, "INSERT INTO device_role (name) VALUES ('viewer')", 0)
        second.db.driver.execute(null, "INSERT INTO device_permission (path, read) VALUES (?, 1)", 1) { bindString(0, shared.path) }
        second.db.driver.execute(null, "INSERT INTO device_role_device_permission VALUES (1, 1)", 0)
        // Connecting devices are authorized automatically with role 1, so A gets read access to
        // shared without any approval step.
        second.settingsState.setFileShareAutoAuthorizeRoleId(1)
        second.settingsState.setFileShareAutoAuthorizeDeviceConnect(true)

        // B joins first, so A sees B in its peer list as soon as its own join returns, while B
        // learns of A later, hence the await below.
        assertTrue(b.connectWebRtcRoom(room))
        assertTrue(a.connectWebRtcRoom(room))
        assertEquals(WebRtcConnectionStatus.Connected, a.webRtcConnectionStatus.value)
        assertEquals(listOf(b.deviceId), a.webRtcPeerSessionStates.value.map { it.peer.id })
        await("B to list A") { b.webRtcPeerSessionStates.value.map { it.peer.id } == listOf(a.deviceId) }

        // The peer session is what adds B to a.devices, which the file client below is opened
        // against.
        a.connectWebRtcPeer(b.deviceId)
        await("the peer session") { a.webRtcPeerSessionStates.value.single().state == WebRtcPeerSessionState.Connected }
        val device = a.devices.single { it.id == b.deviceId }
        assertEquals(listOf("a.txt"), a.openClient(device).list(shared.path).map { it.name })
        assertEquals("hello", java.io.ByteArrayOutputStream().also { a.openClient(device).download(File(shared, "a.txt").path, it) }.toString())

        // Dropping the peer removes B from a.devices again.
        a.disconnectWebRtcPeer(b.deviceId)
        assertFalse(a.devices.any { it.id == b.deviceId })
    }

    @Test
    fun theTesterReachesTheStandInAndTellsWhyAWrongUrlFails() = runBlocking {
        val tester = WebRtcRoomConnectionTester()
        assertTrue(tester.testWebSocketConnection("ws://$loopback:${signaling.start()}/", emptyMap()).ok)
        // freePort yields a port nothing is listening on, so the WebSocket connect fails and the
        // tester must explain why.
        val closedPort = SecondInstance.freePort()
        val failed = tester.testWebSocketConnection("ws://$loopback:$closedPort/", emptyMap())
        assertFalse(failed.ok)
        assertTrue(failed.message.orEmpty().isNotBlank())
    }
}
