/*
 * Checks the room id and signaling URL validators, then WebRtcRoomState's save, pin and delete
 * rules. A new WebRtcRoomState on the data path reads back what was saved, showing that the rooms
 * persist.
 */
package com.teldalor.ui.state.main

import com.teldalor.FreshAppData
import com.teldalor.data.main.webrtc.WebRtcRoomInput
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.service.webrtc.signaling.generateRoomId
import com.teldalor.service.webrtc.signaling.isValidRoomId
import com.teldalor.service.webrtc.signaling.isValidSignalingUrl
import com.teldalor.utils.PathUtils
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The room rules: id and URL format, save, pin, delete, and the pro sources behind sign-in. */
class WebRtcRoomStateTest {
    @get:Rule
    val app = FreshAppData()

    /**
     * The spaces around the name show that save trims it to Home.
     */
    private val input = WebRtcRoomInput(name = " Home ", wssUrl = "wss://signal.example/ws", roomId = "family-01")

    @Test
    fun roomIdsAndSignalingUrls() {
        assertTrue(generateRoomId().isValidRoomId())
        assertTrue("a_B-9z".isValidRoomId())
        // Rejected ids include a short word, one with a space and punctuation, and one of 65
        // characters.
        listOf("short", "has space!", "x".repeat(65)).forEach { assertFalse(it.isValidRoomId(), it) }
        assertTrue("ws://host:8080/".isValidSignalingUrl() && "wss://host/path".isValidSignalingUrl())
        // http, a scheme with no host, and a host with no scheme all fail.
        listOf("http://host/", "ws://", "host:8080").forEach { assertFalse(it.isValidSignalingUrl(), it) }
    }

    @Test
    fun savedRoomsAreKeptPinnedFirstAndBadOnesRefused() = runBlocking {
        val state = KoinPlatform.getKoin().get<WebRtcRoomState>()
        // save returns null for an invalid id and for the Official source.
        assertNull(state.save(input.copy(roomId = "bad id")))
        assertNull(state.save(input.copy(source = WebRtcRoomSource.Official)))
        val first = state.save(input)!!
        assertEquals("Home", first.name)
        val second = state.save(input.copy(name = "Office", roomId = generateRoomId()))!!
        // take(1) passes only the second room, so setPinned reports one room pinned.
        assertEquals(1, state.setPinned(listOf(second.id, first.id).take(1), true))
        // Passing first as the second argument updates that room in place: its id stays and its
        // name becomes Home 2.
        state.save(input.copy(name = "Home 2"), first)

        val reread = WebRtcRoomState(File(PathUtils.getDataPath()))
        // The pinned Office comes before Home 2.
        assertEquals(listOf("Office", "Home 2"), reread.rooms.map { it.name })
        assertEquals(1, reread.deleteRooms(listOf(second)))
        assertEquals(listOf(first.id), WebRtcRoomState(File(PathUtils.getDataPath())).rooms.map { it.id })

        // After a forced load here, no official room is found and officialError is set.
        state.loadOfficialRooms(force = true)
        assertEquals(null, state.getOfficialRoom("any-room"))
        assertTrue(state.officialError != null)
    }
}
