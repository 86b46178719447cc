package com.teldalor.data.main.webrtc

import com.teldalor.service.webrtc.models.WebRtcConfig
import com.teldalor.service.webrtc.models.WebRtcConnectionStatus
import com.teldalor.service.webrtc.models.WebRtcIceServer
import com.teldalor.service.webrtc.signaling.isValidRoomId
import com.teldalor.service.webrtc.signaling.isValidSignalingUrl
import kotlinx.serialization.Serializable
import strings.AppStrings
import java.util.UUID

/**
 * Where a room comes from: the pro account's rooms (Official, CloudFlare; both need the signed-in
 * account) or rooms added by hand (Other).
 */
enum class WebRtcRoomSource {
    Official, CloudFlare, Other;

    /** The source's short name, matched by the room search. */
    val label: String
        get() = when (this) {
            Official -> AppStrings.webrtc_source_official
            CloudFlare -> AppStrings.webrtc_source_cloudflare
            Other -> AppStrings.webrtc_source_other
        }

    /** The header over the source's rooms. */
    val displayName: String
        get() = when (this) {
            Official -> AppStrings.webrtc_source_official_rooms
            CloudFlare -> AppStrings.webrtc_source_cloudflare_rooms
            Other -> AppStrings.webrtc_source_other_rooms
        }
}

/** The source of this enum name; Other for any other text. */
fun String.toWebRtcRoomSource(): WebRtcRoomSource = WebRtcRoomSource.entries.firstOrNull { it.name == this } ?: WebRtcRoomSource.Other

/**
 * A saved room: the signaling server [wssUrl] and the [roomId] joined there, with optional STUN and
 * TURN servers.
 */
@Serializable
data class WebRtcRoomProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val wssUrl: String,
    val roomId: String,
    val source: WebRtcRoomSource = WebRtcRoomSource.Other,
    val pinned: Boolean = false,
    val stunUrl: String = "",
    val turnUrl: String = "",
    val turnUsername: String = "",
    val turnPassword: String = "",
) {
    /** The room's key across all sources, for lists and selection. */
    val catalogKey: String get() = "${source.name}:$id"

    val roomIdValid: Boolean get() = roomId.isValidRoomId()
}

/** The room form's fields. */
data class WebRtcRoomInput(
    val name: String,
    val wssUrl: String,
    val roomId: String,
    val stunUrl: String = "",
    val turnUrl: String = "",
    val turnUsername: String = "",
    val turnPassword: String = "",
    val source: WebRtcRoomSource = WebRtcRoomSource.Other,
) {
    /** The fields trimmed; the TURN password as typed. */
    fun normalized(): WebRtcRoomInput = copy(
        name = name.trim(), wssUrl = wssUrl.trim(), roomId = roomId.trim(), stunUrl = stunUrl.trim(),
        turnUrl = turnUrl.trim(), turnUsername = turnUsername.trim(),
    )

    /** A name, and for rooms added by hand a `ws://`/`wss://` URL and a room id in the right format. */
    fun canSave(): Boolean = name.isNotBlank() && when (source) {
        WebRtcRoomSource.Other -> wssUrl.isValidSignalingUrl() && roomId.isValidRoomId()
        else -> name.length <= 100 && roomId.isNotBlank()
    }
}

/** The pro account's signaling gateway. */
object WebRtcOfficialGateway {
    /** The gateway's URL, given with a signed-in account; signed out (the account stand-in) none. */
    fun websocketUrl(): String = ""
}

/** Whether [config] is this room's connection (same server and room id). */
fun WebRtcRoomProfile.matchesActiveConfig(config: WebRtcConfig?): Boolean =
    config != null && config.wssUrl == wssUrl && config.roomId == roomId

/** Whether the room connection is joining or joined. */
fun WebRtcConnectionStatus.isBusy(): Boolean =
    this == WebRtcConnectionStatus.Connecting || this == WebRtcConnectionStatus.Connected

/** The room connection for [input], or a failure telling the first bad field. */
fun toWebRtcConfigResult(input: WebRtcRoomInput): Result<WebRtcConfig> = when {
    !input.wssUrl.isValidSignalingUrl() -> Result.failure(IllegalArgumentException(AppStrings.webrtc_invalid_signaling_url))
    !input.roomId.isValidRoomId() -> Result.failure(IllegalArgumentException(AppStrings.webrtc_invalid_room_id))
    else -> Result.success(WebRtcConfig(input.wssUrl, input.roomId, iceServers = iceServers(input.stunUrl, input.turnUrl, input.turnUsername, input.turnPassword)))
}

/** The connection of this room. */
fun WebRtcRoomProfile.toWebRtcConfig(): WebRtcConfig =
    WebRtcConfig(wssUrl, roomId, iceServers = iceServers(stunUrl, turnUrl, turnUsername, turnPassword))

private fun iceServers(stunUrl: String, turnUrl: String, turnUsername: String, turnPassword: String) = listOfNotNull(
    stunUrl.takeIf { it.isNotBlank() }?.let { WebRtcIceServer(it) },
    turnUrl.takeIf { it.isNotBlank() }?.let { WebRtcIceServer(it, turnUsername, turnPassword) },
)
