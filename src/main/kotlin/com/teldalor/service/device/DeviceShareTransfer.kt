/*
 * Runs both sides of a file send between paired devices. On the sending side, sendJobs keeps one
 * coroutine job per peer. The job walks the chosen files, asks the peer, polls every 500 ms until
 * the answer is no longer waiting, then uploads file by file, writing its status to the share
 * state and the history. On the receiving side, incoming keeps each request by its id. request()
 * creates it, answer() or an AUTO_CONNECT record approves it, receive() stores each file and drops
 * the request once every file has come, and share/cancel drops it early.
 */
package com.teldalor.service.device

import com.teldalor.data.file.ShareHistoryDirection
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.data.main.device.Device
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.notification.DeviceShareRequestAction
import com.teldalor.notification.RequestNotificationDispatcher
import com.teldalor.notification.RequestNotificationFactory
import com.teldalor.notification.RequestNotificationKind
import com.teldalor.service.data.SocketDevice
import com.teldalor.service.http.tls.TrustedDeviceCertificateStore
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareStatus
import com.teldalor.ui.state.main.NotificationState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import strings.AppStrings
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * A send from a peer while this user is asked or its files come in: [files] are the names
 * relative to [savePath]; [status] is `waiting`, `approved` or `rejected`; [address] is where the
 * peer sent from, [bytes] what has come in so far.
 */
data class IncomingShareRequest(
    val requestId: String,
    val deviceId: String,
    val deviceName: String,
    val files: List<String>,
    val status: String = "waiting",
    val savePath: String = "",
    val historyId: Long? = null,
    val received: Int = 0,
    val address: String = "",
    val bytes: Long = 0,
)

/**
 * Files sent between paired devices. Sending: the list of `shareToDevices[id]` goes to the peer's
 * device server (`POST share/request`), the answer is polled, then each file is uploaded
 * (`POST share/upload`); the statuses are in `sendFile[id]` / `sendFileMessage[id]`. Receiving: a
 * sender recorded AUTO_CONNECT in `device_receive_share` is taken at once into its path (blank: the
 * share settings' save location), one REJECTED or PERMANENTLY_BANNED is refused, any other is asked
 * through a Share request notification. Both sides record the send in the share history.
 */
class DeviceShareTransfer(
    private val database: TeldaLorDatabase,
    private val fileShareState: FileShareState,
    private val historyStore: ShareHistoryStore,
    private val notificationState: NotificationState,
    private val trustedCertificates: TrustedDeviceCertificateStore,
    private val deviceId: () -> String,
    private val deviceName: () -> String,
) {
    /**
     * SupervisorJob keeps one failed send from cancelling the others; IO suits the blocking HTTP
     * calls and file reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds at most one job per peer id. A job removes itself at the end only if it is still the
     * stored one.
     */
    private val sendJobs = ConcurrentHashMap<String, Job>()
    /**
     * Keyed by request id and touched from device-server threads, so changes go through the map's
     * own operations.
     */
    private val incoming = ConcurrentHashMap<String, IncomingShareRequest>()

    // ---- sending --------------------------------------------------------------------------

    /** Sends the files given to [socketDevice] in `shareToDevices`; a send still running there is replaced. */
    fun share(socketDevice: SocketDevice) {
        // When no files were given for this peer, there is nothing to send.
        val (hide, files) = fileShareState.shareToDevices[socketDevice.id] ?: return
        // The old job is cancelled before the new one is stored. Its finally block then leaves the
        // new entry alone, because it removes only its own job.
        sendJobs.remove(socketDevice.id)?.cancel()
        fileShareState.sendFile[socketDevice.id] = FileShareStatus.WAITING
        fileShareState.sendFileMessage.remove(socketDevice.id)
        sendJobs[socketDevice.id] = scope.launch { send(socketDevice, hide, files.map { File(it.path) }) }
    }

    /** Stops the send to [id]; the peer forgets the request. */
    fun cancelShare(id: String) {
        // Cancelling runs the CancellationException branch of send, which tells the peer to drop
        // the request and marks the history entry as cancelled.
        sendJobs.remove(id)?.cancel()
        fileShareState.sendFile.remove(id)
        fileShareState.sendFileMessage.remove(id)
    }

    private suspend fun send(socketDevice: SocketDevice, hide: Boolean, roots: List<File>) {
        // Each folder sends its files under the folder's own name with forward slashes: a root
        // /home/u/pics holding a/b.jpg gives "pics/a/b.jpg". A plain file is sent under its name,
        // and empty folders send nothing.
        val entries = roots.flatMap { root ->
            if (root.isDirectory) root.walkTopDown().filter { it.isFile }.map { "${root.name}/${it.relativeTo(root).invariantSeparatorsPath}" to it }.toList()
            else listOf(root.name to root)
        }
        // The history records the peer's address as host and port joined by a colon.
        val device = Device(socketDevice.id, socketDevice.name, "${socketDevice.host}:${socketDevice.httpsPort}", type = socketDevice.type)
        // The history size is the sum of all file lengths. The entry is created as WAITING before
        // the peer is contacted, so a failure later can update it.
        val historyId = historyStore.add(ShareHistoryDirection.OUTGOING, device, roots.map { it.path }, entries.sumOf { it.second.length() }, FileShareStatus.WAITING)
        var requestId: String? = null
        // The token comes from this peer's CLIENT connection row; without a row, requests go out
        // with no Authorization header.
        val token = database.deviceConnectQueries.select(socketDevice.id, DeviceCategory.CLIENT.name).executeAsOneOrNull()?.token
        val http = DeviceHttp(socketDevice.host, socketDevice.httpsPort, socketDevice.id, trustedCertificates, token)
        try {
            val body = buildJsonObject {
                put("id", deviceId()); put("name", deviceName()); put("hide", hide)
                putJsonArray("files") { entries.forEach { add(it.first) } }
            }
            // requestId stays null when the reply has none; the later calls then send an empty id.
            var reply = http.json("POST", "share/request", body = body.toString()).jsonObject
            requestId = reply["requestId"]?.jsonPrimitive?.content
            // Polls with the same request id. The loop ends only on another status, an exception
            // or cancellation.
            while (reply.status() == "waiting") {
                delay(POLL_MILLIS)
                reply = http.json("GET", "share/request", mapOf("requestId" to requestId.orEmpty())).jsonObject
            }
            // Any status other than "approved", such as "rejected" or "unknown", counts as
            // refused.
            if (reply.status() != "approved") {
                finish(socketDevice.id, historyId, FileShareStatus.REJECTED)
                return
            }
            fileShareState.sendFile[socketDevice.id] = FileShareStatus.SENDING
            // Files go one after another, each in its own request. A failure stops the rest and
            // lands in the Throwable branch.
            entries.forEach { (name, file) ->
                file.inputStream().use { input -> upload(http, requestId.orEmpty(), name, input) }
            }
            finish(socketDevice.id, historyId, FileShareStatus.COMPLETED)
        } catch (e: CancellationException) {
            // NonCancellable lets the cancel call and the history update run although the
            // coroutine is cancelled; rethrowing keeps the cancellation going.
            withContext(NonCancellable) {
                requestId?.let { runCatching { http.open("POST", "share/cancel", mapOf("requestId" to it)).inputStream.close() } }
                historyStore.update(historyId, FileShareStatus.ERROR, AppStrings.ui_cancel)
            }
            throw e
        } catch (e: Throwable) {
            // Any other failure, such as a network error, a non-2xx answer or a malformed reply,
            // marks the send ERROR with its message.
            finish(socketDevice.id, historyId, FileShareStatus.ERROR, e.message ?: AppStrings.ui_not_delivered)
        } finally {
            // Removes the entry only while it still maps to this coroutine's job, so a replacement
            // started by share() is kept.
            sendJobs.remove(socketDevice.id, kotlinx.coroutines.currentCoroutineContext()[Job])
        }
    }

    private fun upload(http: DeviceHttp, requestId: String, name: String, input: InputStream) =
        http.open("POST", "share/upload", mapOf("requestId" to requestId, "name" to name)) { input.copyTo(it) }.inputStream.close()

    /**
     * A null message clears any message left from before.
     */
    private suspend fun finish(id: String, historyId: Long, status: FileShareStatus, message: String? = null) {
        fileShareState.sendFile[id] = status
        if (message != null) fileShareState.sendFileMessage[id] = message else fileShareState.sendFileMessage.remove(id)
        historyStore.update(historyId, status, message)
    }

    /**
     * getValue throws when "status" is missing, which ends send in its error branch.
     */
    private fun JsonObject.status() = getValue("status").jsonPrimitive.content

    // ---- receiving ------------------------------------------------------------------------

    /**
     * The device server's `share/` routes for the paired peer [peerId], seen from [address]; gives the
     * answer, or null when [route] is none of them.
     */
    fun handle(route: String, method: String, peerId: String, query: Map<String, String>, body: InputStream, address: String): DeviceReply? {
        // Empty when absent; no stored request has an empty id, so nothing matches.
        val requestId = query["requestId"].orEmpty()
        return when (route) {
            "share/request" -> if (method == "POST") request(peerId, kotlinx.serialization.json.Json.parseToJsonElement(body.readBytes().decodeToString()).jsonObject, address)
            else status(requestId, peerId)
            "share/upload" -> receive(requestId, peerId, query["name"].orEmpty(), body)
            "share/cancel" -> {
                // Withdraws the notification and, for an approved request, marks its history entry
                // cancelled with the bytes received so far. An unknown id still answers
                // "cancelled".
                incoming.remove(requestId)?.let { request ->
                    RequestNotificationDispatcher.remove(notificationState, request.requestId)
                    request.historyId?.let { runBlocking { historyStore.update(it, FileShareStatus.ERROR, AppStrings.ui_cancel, size = request.bytes) } }
                }
                DeviceReply(200, reply("cancelled"))
            }
            else -> null
        }
    }

    /** The waiting send of [requestId] as its sender, if it still waits. */
    fun incomingShare(requestId: String): SocketDevice? = incoming[requestId]?.takeIf { it.status == "waiting" }
        ?.let { SocketDevice(it.deviceId, it.deviceName, "", com.teldalor.data.main.device.DeviceType.JVM) }

    private fun request(peerId: String, body: JsonObject, address: String): DeviceReply {
        // A request without a name is shown under the peer's id.
        val name = body["name"]?.jsonPrimitive?.content ?: peerId
        val files = body["files"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val request = IncomingShareRequest(UUID.randomUUID().toString(), peerId, name, files, address = address)
        // The sender's record is found by scanning every row for its id.
        val known = database.deviceReceiveShareQueries.selectAll().executeAsList().firstOrNull { it.id == peerId }
        // With no record, or a record of any other type, the request falls through to asking the
        // user.
        when (known?.connectionType) {
            DeviceConnectType.REJECTED, DeviceConnectType.PERMANENTLY_BANNED -> return DeviceReply(200, reply("rejected"))
            DeviceConnectType.AUTO_CONNECT -> {
                // runBlocking because server threads are not coroutines. A blank stored path falls
                // back to the share settings' save location. The reply is "approved" at once, so
                // the sender's poll loop never runs.
                val approved = runBlocking { approve(request, known.path.ifBlank { fileShareState.settings.saveFileLocation }) }
                return DeviceReply(200, reply(approved.status) { put("requestId", approved.requestId) })
            }
            else -> Unit
        }
        // The request is stored before the notification is posted, so answer() can find it as soon
        // as the user reacts.
        incoming[request.requestId] = request
        RequestNotificationDispatcher.post(
            notificationState,
            RequestNotificationFactory.request(
                RequestNotificationDispatcher.nextId(), request.requestId, RequestNotificationKind.Share, peerId, name,
                AppStrings.ui_device_share_request, AppStrings.ui_arg0_wants_to_send_arg1_files.format(name, files.size.toString()),
            ),
        )
        return DeviceReply(200, reply("waiting") { put("requestId", request.requestId) })
    }

    private fun status(requestId: String, peerId: String): DeviceReply {
        // Only the peer that sent a request can read it; others get 404 "unknown".
        val request = incoming[requestId]?.takeIf { it.deviceId == peerId } ?: return DeviceReply(404, reply("unknown"))
        // A rejected request is removed once its status is read, so a second poll gets 404.
        if (request.status == "rejected") incoming.remove(requestId)
        return DeviceReply(200, reply(request.status))
    }

    private fun receive(requestId: String, peerId: String, name: String, body: InputStream): DeviceReply {
        // An upload is accepted only for an approved request of this peer, and only under a name
        // from its list.
        val request = incoming[requestId]?.takeIf { it.deviceId == peerId && it.status == "approved" && name in it.files }
            ?: return DeviceReply(403, reply("rejected"))
        val base = File(request.savePath).canonicalFile
        val target = File(base, name).canonicalFile
        // Canonical paths keep names with ".." inside the save folder. With savePath /dl, the name
        // "../etc/x" resolves to /etc/x, which is outside, so it gets 403.
        if (!target.toPath().startsWith(base.toPath())) return DeviceReply(403, reply("rejected"))
        target.parentFile?.mkdirs()
        // copyTo returns the number of bytes copied, which goes into the running total.
        val bytes = target.outputStream().use { body.copyTo(it) }
        // computeIfPresent updates both counters atomically against parallel uploads. It gives
        // null when the request was cancelled meanwhile.
        val done = incoming.computeIfPresent(requestId) { _, it -> it.copy(received = it.received + 1, bytes = it.bytes + bytes) }
        // Each upload counts once, so a request for 3 files is removed after the third upload and
        // its history becomes COMPLETED with the summed bytes.
        if (done != null && done.received >= done.files.size) {
            incoming.remove(requestId)
            done.historyId?.let { runBlocking { historyStore.update(it, FileShareStatus.COMPLETED, size = done.bytes) } }
        }
        return DeviceReply(200, reply("ok"))
    }

    private suspend fun approve(request: IncomingShareRequest, savePath: String): IncomingShareRequest {
        // The entry starts as SENDING with size 0; receive() sets the real size on completion.
        val historyId = historyStore.add(
            ShareHistoryDirection.INCOMING, Device(request.deviceId, request.deviceName, request.address), request.files.map { File(savePath, it).path },
            0, FileShareStatus.SENDING,
        )
        // Replaces the waiting entry, so the sender's next poll reads "approved" and uploads may
        // begin.
        return request.copy(status = "approved", savePath = savePath, historyId = historyId).also { incoming[it.requestId] = it }
    }

    /**
     * The user's answer to the waiting send of [socketDevice]: [DeviceShareRequestAction.AutoSave]
     * takes it and its next sends at once, [DeviceShareRequestAction.AlwaysAsk] takes this one and
     * asks again next time (both record the sender; the files go to its own path, else
     * [shareBaseSavePath]), [DeviceShareRequestAction.DeclineRequest] refuses this send.
     */
    suspend fun answer(socketDevice: SocketDevice, action: DeviceShareRequestAction, shareBaseSavePath: String) {
        // Answers only the first waiting request of this peer; when none waits, nothing happens.
        val request = incoming.values.firstOrNull { it.deviceId == socketDevice.id && it.status == "waiting" } ?: return
        RequestNotificationDispatcher.remove(notificationState, request.requestId)
        if (action == DeviceShareRequestAction.DeclineRequest) {
            // Kept as rejected so the sender's next poll reads it; status() then removes it.
            incoming[request.requestId] = request.copy(status = "rejected")
            return
        }
        // The peer's stored path is read first and written back unchanged; only the connection
        // type changes.
        val path = database.deviceReceiveShareQueries.selectAll().executeAsList().firstOrNull { it.id == socketDevice.id }?.path.orEmpty()
        val type = if (action == DeviceShareRequestAction.AutoSave) DeviceConnectType.AUTO_CONNECT else DeviceConnectType.APPROVED
        database.deviceReceiveShareQueries.upsert(socketDevice.id, request.deviceName, path, type)
        // A blank stored path sends the files to shareBaseSavePath.
        approve(request, path.ifBlank { shareBaseSavePath })
    }

    /**
     * Every reply carries "status", followed by any fields that more adds.
     */
    private fun reply(status: String, more: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) =
        buildJsonObject { put("status", status); more() }

    companion object {
        /**
         * Milliseconds the sender waits between polls of a waiting request.
         */
        private const val POLL_MILLIS = 500L
    }
}
