package com.teldalor.ui.state.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import com.teldalor.data.main.webrtc.WebRtcRoomInput
import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.isProAuthenticated
import com.teldalor.ui.components.pagestate.PageAppendState
import com.teldalor.ui.components.pagestate.PageErrorState
import com.teldalor.ui.components.pagestate.PageErrorType
import com.teldalor.ui.components.pagestate.PageRefreshState
import com.teldalor.utils.PathUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import strings.AppStrings
import java.io.File

/**
 * The WebRTC rooms: those added by hand (source Other), kept in `webrtc-rooms.json` in [dataDir],
 * pinned ones first, and the pro account's Official rooms, which need the signed-in account (the
 * account stand-in is signed out, so there are none).
 */
class WebRtcRoomState(dataDir: File = File(PathUtils.getDataPath())) {
    private val file = File(dataDir, "webrtc-rooms.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(WebRtcRoomProfile.serializer())
    private val manualRooms = mutableStateListOf<WebRtcRoomProfile>()
    private var officialRooms by mutableStateOf(emptyList<WebRtcRoomProfile>())

    // Set once the file has been read (or is absent); until then nothing is written over it.
    @Volatile
    private var fileRead = false

    /** All rooms, pinned ones first. */
    val rooms: List<WebRtcRoomProfile> get() = (manualRooms + officialRooms).sortedByDescending { it.pinned }

    /** The Official rooms' load error: the sign-in they need, while signed out. */
    var officialError by mutableStateOf<PageErrorState?>(null)
        private set

    // The Official list loads with the pro account only; signed out nothing loads, pages or appends.
    val officialIsLoading: Boolean = false
    val officialRefreshState: PageRefreshState = PageRefreshState.Idle
    val officialAppendState: PageAppendState = PageAppendState.Idle
    val officialHasMore: Boolean = false

    init {
        readFile()
    }

    /** Reads the rooms added by hand again from the file. */
    suspend fun loadPersisted() = withContext(Dispatchers.IO) { readFile() }

    private fun readFile() {
        val saved = if (file.isFile) runCatching { json.decodeFromString(serializer, file.readText()) }.getOrElse { return } else emptyList()
        fileRead = true
        Snapshot.withMutableSnapshot {
            manualRooms.clear()
            manualRooms.addAll(saved)
        }
    }

    private suspend fun writeFile() = withContext(Dispatchers.IO) {
        if (!fileRead) return@withContext
        file.writeText(json.encodeToString(serializer, manualRooms.toList()))
    }

    /** Loads the Official rooms when [source] is shown and [loggedIn]; signed out they are dropped. */
    suspend fun syncRoomSources(loggedIn: Boolean, source: WebRtcRoomSource) {
        if (!loggedIn) officialRooms = emptyList()
        else if (source == WebRtcRoomSource.Official) loadOfficialRooms(force = false)
    }

    /**
     * Loads the Official rooms; they come with the signed-in pro account, and signed out the list
     * stays empty with a sign-in error. [force] reloads a list already loaded.
     */
    suspend fun loadOfficialRooms(force: Boolean) {
        if (officialRooms.isNotEmpty() && !force) return
        officialRooms = emptyList()
        officialError = if (isProAuthenticated()) null else PageErrorState(PageErrorType.Authority, AppStrings.webrtc_official_needs_sign_in)
    }

    /** The Official room [roomId], or null when it is not among the account's rooms. */
    suspend fun getOfficialRoom(roomId: String): WebRtcRoomProfile? = officialRooms.firstOrNull { it.roomId == roomId }

    /**
     * Saves [input] as a new room, or over [room] when given (its id and pin kept); null when the
     * input cannot be saved or is not a room added by hand (the others belong to the pro account).
     */
    suspend fun save(input: WebRtcRoomInput, room: WebRtcRoomProfile? = null): WebRtcRoomProfile? {
        val value = input.normalized()
        if (!value.canSave() || value.source != WebRtcRoomSource.Other) return null
        val profile = WebRtcRoomProfile(
            name = value.name, wssUrl = value.wssUrl, roomId = value.roomId, source = value.source,
            stunUrl = value.stunUrl, turnUrl = value.turnUrl, turnUsername = value.turnUsername, turnPassword = value.turnPassword,
        ).let { if (room != null) it.copy(id = room.id, pinned = room.pinned) else it }
        Snapshot.withMutableSnapshot {
            val index = manualRooms.indexOfFirst { it.id == profile.id }
            if (index >= 0) manualRooms[index] = profile else manualRooms.add(profile)
        }
        writeFile()
        return profile
    }

    suspend fun deleteRoom(room: WebRtcRoomProfile) {
        deleteRooms(listOf(room))
    }

    /** Deletes [rooms] added by hand; returns how many went. */
    suspend fun deleteRooms(rooms: List<WebRtcRoomProfile>): Int {
        val ids = rooms.map { it.id }.toSet()
        val removed = Snapshot.withMutableSnapshot {
            val before = manualRooms.size
            manualRooms.removeAll { it.id in ids }
            before - manualRooms.size
        }
        if (removed > 0) writeFile()
        return removed
    }

    /** Pins or unpins the rooms [ids] added by hand; returns how many changed. */
    suspend fun setPinned(ids: List<String>, pinned: Boolean): Int {
        val changed = Snapshot.withMutableSnapshot {
            manualRooms.indices.count { index ->
                val room = manualRooms[index]
                (room.id in ids && room.pinned != pinned).also { if (it) manualRooms[index] = room.copy(pinned = pinned) }
            }
        }
        if (changed > 0) writeFile()
        return changed
    }

    suspend fun togglePinned(id: String) {
        val room = manualRooms.firstOrNull { it.id == id } ?: return
        setPinned(listOf(id), !room.pinned)
    }
}
