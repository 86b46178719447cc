package com.teldalor.service.message

import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.notification.RequestNotificationDispatcher
import com.teldalor.notification.RequestNotificationFactory
import com.teldalor.service.device.DeviceHttp
import com.teldalor.service.device.DeviceReply
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NotificationState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import strings.AppStrings
import java.util.UUID

/**
 * Messages between paired devices: sent as `POST /api/device/messages` to the peer's device server
 * with the pairing's token (the one either side gave), stored in `device_message` on both sides.
 * [revision] grows on every change, so open screens reload.
 */
class DeviceMessageService(
    private val deviceState: DeviceState,
    private val database: TeldaLorDatabase,
    private val notificationState: NotificationState,
) {
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /** The peer whose conversation is on screen; its incoming messages raise no notification. */
    @Volatile
    private var openPeerId: String? = null

    /** The endpoints of the connected peers, either way. */
    fun endpoints(): List<DeviceMessageEndpointIdentity> = (
        deviceState.devices.map { DeviceMessageEndpointIdentity(it.id, DeviceMessageTransport.Https, it.address) } +
            deviceState.remoteDeviceConnections.values.map {
                DeviceMessageEndpointIdentity(it.id, DeviceMessageTransport.Https, "${it.host}:${it.httpsPort}")
            }
        ).distinct()

    fun summaries(): List<DeviceConversationSummary> = database.deviceMessageQueries.selectSummaries().executeAsList()

    fun open(peerId: String) {
        openPeerId = peerId
    }

    fun close(peerId: String) {
        if (openPeerId == peerId) openPeerId = null
    }

    suspend fun delete(peerId: String) = withContext(Dispatchers.IO) {
        database.deviceMessageQueries.deleteByPeer(peerId)
        _revision.value++
    }

    suspend fun loadOlder(peerId: String, beforeSentAtMillis: Long, beforeLocalId: Long, limit: Long): List<DeviceStoredMessage> =
        withContext(Dispatchers.IO) {
            database.deviceMessageQueries.selectPage(peerId, beforeSentAtMillis, beforeLocalId, limit).executeAsList()
        }

    /** Stores [body] as outgoing and sends it; a failed send stays stored as Failed. */
    suspend fun send(endpoint: DeviceMessageEndpointIdentity, body: String): Result<Unit> = withContext(Dispatchers.IO) {
        val messageId = UUID.randomUUID().toString()
        database.deviceMessageQueries.insert(
            messageId, endpoint.peerDeviceId, System.currentTimeMillis(), DeviceMessageDirection.Outgoing, body, DeviceMessageStatus.Sending,
        )
        deliver(endpoint, database.deviceMessageQueries.selectByMessageId(messageId).executeAsOne())
    }

    /** Sends the stored message [messageId] again. */
    suspend fun retry(endpoint: DeviceMessageEndpointIdentity, messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
        database.deviceMessageQueries.updateStatus(messageId, DeviceMessageStatus.Sending)
        deliver(endpoint, database.deviceMessageQueries.selectByMessageId(messageId).executeAsOne())
    }

    private fun deliver(endpoint: DeviceMessageEndpointIdentity, message: DeviceStoredMessage): Result<Unit> {
        val result = runCatching {
            val token = tokenOf(endpoint.peerDeviceId) ?: error(AppStrings.device_not_paired)
            val http = DeviceHttp(
                endpoint.connectionId.substringBeforeLast(':').removePrefix("[").removeSuffix("]"),
                endpoint.connectionId.substringAfterLast(':').toInt(),
                endpoint.peerDeviceId, deviceState.trustedCertificates, token,
            )
            val request = buildJsonObject {
                put("id", message.messageId); put("senderId", deviceState.deviceId); put("senderName", deviceState.deviceName)
                put("sentAt", message.sentAtMillis); put("body", message.body)
            }
            http.open("POST", "messages") { it.write(request.toString().toByteArray()) }.inputStream.close()
        }
        database.deviceMessageQueries.updateStatus(message.messageId, if (result.isSuccess) DeviceMessageStatus.Sent else DeviceMessageStatus.Failed)
        _revision.value++
        return result
    }

    /** The token of the pairing with [peerId]: the one it gave us, else the one we gave it. */
    private fun tokenOf(peerId: String): String? =
        database.deviceConnectQueries.select(peerId, DeviceCategory.CLIENT.name).executeAsOneOrNull()?.token
            ?: database.deviceConnectQueries.select(peerId, DeviceCategory.SERVER.name).executeAsOneOrNull()?.token

    /**
     * A peer's message (from the device server) sent with [token]: stored, and announced by a
     * notification that opens the conversation unless it is on screen. 401 when [token] is not the
     * sender's pairing token or the sender is no longer let in.
     */
    fun receive(body: JsonObject, token: String?): DeviceReply {
        val senderId = body.getValue("senderId").jsonPrimitive.content
        val known = token != null && (
            database.deviceConnectQueries.select(senderId, DeviceCategory.CLIENT.name).executeAsOneOrNull()?.token == token ||
                database.deviceConnectQueries.selectByToken(token, DeviceCategory.SERVER.name).executeAsOneOrNull()?.deviceId == senderId &&
                deviceState.roleIdOfToken(token) != null
            )
        if (!known) return DeviceReply(401, buildJsonObject { put("status", "unknown") })
        val senderName = body["senderName"]?.jsonPrimitive?.content ?: senderId
        val text = body.getValue("body").jsonPrimitive.content
        database.deviceMessageQueries.insert(
            body.getValue("id").jsonPrimitive.content, senderId, body.getValue("sentAt").jsonPrimitive.long,
            DeviceMessageDirection.Incoming, text, DeviceMessageStatus.Received,
        )
        _revision.value++
        if (openPeerId != senderId) {
            RequestNotificationDispatcher.post(
                notificationState,
                RequestNotificationFactory.message(
                    RequestNotificationDispatcher.nextId(), senderId, senderName, AppStrings.device_message_from_arg0.format(senderName), text,
                ),
            )
        }
        return DeviceReply(200, buildJsonObject { put("status", "received") })
    }
}
