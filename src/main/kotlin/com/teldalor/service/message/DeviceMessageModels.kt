package com.teldalor.service.message

/** How a message reaches a peer; the peer's device server (HTTPS) is the only one so far. */
enum class DeviceMessageTransport { Https }

/** Which way a stored message went. */
enum class DeviceMessageDirection { Incoming, Outgoing }

/** Where a stored message stands: an outgoing one is Sending, then Sent or Failed; an incoming one Received. */
enum class DeviceMessageStatus { Sending, Sent, Failed, Received }

/**
 * One way to reach [peerDeviceId]: over [transport] at [connectionId] (`host:port` of its device server).
 */
data class DeviceMessageEndpointIdentity(
    val peerDeviceId: String,
    val transport: DeviceMessageTransport,
    val connectionId: String,
)

/**
 * A message of the conversation with [peerDeviceId]; [messageId] is the same on both sides,
 * [localId] this database's row id.
 */
data class DeviceStoredMessage(
    val messageId: String,
    val localId: Long,
    val peerDeviceId: String,
    val sentAtMillis: Long,
    val direction: DeviceMessageDirection,
    val body: String,
    val status: DeviceMessageStatus,
)

/** The conversation with [peerDeviceId]: its newest message and how many there are. */
data class DeviceConversationSummary(
    val peerDeviceId: String,
    val lastBody: String,
    val lastSentAtMillis: Long,
    val messageCount: Long,
)
