package com.teldalor.service.webrtc.signaling

import java.security.SecureRandom

private val ROOM_ID_PATTERN = Regex("[A-Za-z0-9_-]{6,64}")
private const val ROOM_ID_ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
private const val GENERATED_ROOM_ID_LENGTH = 16
private val random = SecureRandom()

/** A new random room id: 16 lowercase letters and digits. */
fun generateRoomId(): String = (1..GENERATED_ROOM_ID_LENGTH).map { ROOM_ID_ALPHABET[random.nextInt(ROOM_ID_ALPHABET.length)] }.joinToString("")

/** Whether this is a room id the signaling server takes: 6 to 64 of letters, digits, `_` and `-`. */
fun String.isValidRoomId(): Boolean = ROOM_ID_PATTERN.matches(this)

/** Whether this is a signaling server URL: `ws://` or `wss://` with a host. */
fun String.isValidSignalingUrl(): Boolean = runCatching {
    val uri = java.net.URI(this)
    (uri.scheme == "ws" || uri.scheme == "wss") && !uri.host.isNullOrBlank()
}.getOrDefault(false)
