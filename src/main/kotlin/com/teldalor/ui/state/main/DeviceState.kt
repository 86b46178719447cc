package com.teldalor.ui.state.main

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.russhwolf.settings.Settings
import com.teldalor.platformType
import com.teldalor.data.main.device.Device
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.notification.RequestNotificationDispatcher
import com.teldalor.notification.RequestNotificationFactory
import com.teldalor.notification.RequestNotificationKind
import com.teldalor.service.data.ConnectType
import com.teldalor.service.data.SocketDevice
import com.teldalor.service.device.DeviceHttp
import com.teldalor.service.device.DeviceNetworkClient
import com.teldalor.service.device.DeviceReply
import com.teldalor.service.device.DeviceServer
import com.teldalor.service.device.DeviceShareTransfer
import com.teldalor.service.http.tls.DeviceCertificate
import com.teldalor.service.message.DeviceConversationSummary
import com.teldalor.service.message.DeviceMessageEndpointIdentity
import com.teldalor.service.message.DeviceMessageService
import com.teldalor.service.message.DeviceStoredMessage
import com.teldalor.service.http.tls.SERVER_CERTIFICATE_FINGERPRINT_MISMATCH_MESSAGE
import com.teldalor.service.http.tls.TrustedDeviceCertificateStore
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileState
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.Local
import com.teldalor.service.device.DeviceStorage
import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.data.main.webrtc.toWebRtcConfig
import com.teldalor.service.webrtc.WebRtcRoomConnection
import com.teldalor.service.webrtc.controller.core.WebRtcPeerSessionSummary
import com.teldalor.service.webrtc.models.WebRtcConfig
import com.teldalor.service.webrtc.models.WebRtcConnectionStatus
import com.teldalor.ui.state.settings.SettingsState
import com.teldalor.utils.PathUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import strings.AppStrings
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * A connect that failed, for the window's failure dialog.
 */
data class HttpDeviceConnectionFailure(val device: SocketDevice, val error: Throwable)

/**
 * An incoming pair request while this device's user is asked; [status] is `waiting`, `approved`
 * (with [token]) or `rejected`.
 */
/** A peer's wish that this instance open its file [path]. */
data class RemoteOpenRequest(val requestId: String, val device: Device, val path: String)

data class IncomingPairRequest(
    val requestId: String,
    val socketDevice: SocketDevice,
    val fingerprint: String,
    val status: String = "waiting",
    val token: String? = null,
)

/**
 * Other TeldaLor instances: this instance's identity (id and name in the settings, certificate in
 * [dataDir]), its device server, the scan and the outgoing connections ([socketDevices], connected
 * ones in [devices]), the incoming pair requests and the peers connected to us
 * ([remoteDeviceConnections]).
 */
class DeviceState(
    private val settings: Settings,
    private val database: TeldaLorDatabase,
    private val settingsState: SettingsState,
    private val notificationState: NotificationState,
    fileShareState: FileShareState? = null,
    dataDir: File = File(PathUtils.getDataPath()),
    private val fileState: FileState? = null,
) {
    val socketDevices: SnapshotStateList<SocketDevice> = mutableStateListOf()

    /** Connected peers, usable as file desks. */
    val devices: SnapshotStateList<Device> = mutableStateListOf()

    /** Peers connected to us, by device id. */
    val remoteDeviceConnections: SnapshotStateMap<String, SocketDevice> = mutableStateMapOf()

    val deviceId: String = settings.getStringOrNull(DEVICE_ID) ?: UUID.randomUUID().toString().also { settings.putString(DEVICE_ID, it) }
    val deviceName: String = settings.getStringOrNull(DEVICE_NAME)
        ?: runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrDefault("TeldaLor")

    /** The device server's port: the `settings.device.httpsPort` setting, else the file-share port + 1. */
    val httpsPort: Int get() = settings.getIntOrNull(DEVICE_HTTPS_PORT) ?: (settingsState.fileSharePort.value + 1)

    val certificate = DeviceCertificate(dataDir, deviceName)
    val trustedCertificates = TrustedDeviceCertificateStore(dataDir)
    val server = DeviceServer(this, database, certificate)

    private val _deviceAdd = MutableStateFlow(false)

    /** Whether the add-device dialog is asked for. */
    val deviceAdd: StateFlow<Boolean> = _deviceAdd.asStateFlow()

    private val _pendingConnectNewDevice = MutableStateFlow<SocketDevice?>(null)

    /** A newly found device whose connect waits for the user's confirmation. */
    val pendingConnectNewDevice: StateFlow<SocketDevice?> = _pendingConnectNewDevice.asStateFlow()

    private val _connectionFailure = MutableStateFlow<HttpDeviceConnectionFailure?>(null)

    /** The last failed connect, until the window's dialog dismisses it. */
    val connectionFailure: StateFlow<HttpDeviceConnectionFailure?> = _connectionFailure.asStateFlow()

    private val connectJobs = ConcurrentHashMap<String, Job>()
    private val storages = ConcurrentHashMap<String, DeviceStorage>()
    private val incomingRequests = ConcurrentHashMap<String, IncomingPairRequest>()

    /** Files sent to and received from paired devices; none without the share state. */
    val shareTransfer: DeviceShareTransfer? = fileShareState?.let {
        DeviceShareTransfer(database, it, it.historyStore, notificationState, trustedCertificates, { deviceId }, { deviceName })
    }

    init {
        fileShareState?.httpServer?.deviceInfo = ::deviceInfo
    }

    /** Sends the files given to [socketDevice] in the share state's `shareToDevices`. */
    fun share(socketDevice: SocketDevice) {
        shareTransfer?.share(socketDevice)
    }

    /** Stops the send to the device [id]. */
    fun cancelShare(id: String) {
        shareTransfer?.cancelShare(id)
    }

    /** The paired peer holding [token], or null when no approved peer holds it. */
    fun deviceIdOfToken(token: String): String? = database.deviceConnectQueries.selectByToken(token, DeviceCategory.SERVER.name)
        .executeAsOneOrNull()
        ?.takeIf { it.connectType == DeviceConnectType.APPROVED.name || it.connectType == DeviceConnectType.AUTO_CONNECT.name }
        ?.deviceId

    fun updateDeviceAdd(show: Boolean) {
        _deviceAdd.value = show
    }

    /** What `GET /api/device/info` on the file-share port tells. */
    fun deviceInfo(): JsonObject = buildJsonObject {
        put("id", deviceId)
        put("name", deviceName)
        put("type", platformType.name)
        put("httpsPort", httpsPort)
        put("fingerprint", certificate.fingerprint)
        put("accessKey", settingsState.fileShareAccessKeyConfig.value.enabled)
    }

    /** Starts the device server on [httpsPort]; throws when the port cannot be bound. */
    fun startServer() = server.start(httpsPort)

    fun stopServer() = server.stop()

    // ---- outgoing -------------------------------------------------------------------------

    fun requestConnectNewDevice(socketDevice: SocketDevice) {
        _pendingConnectNewDevice.value = socketDevice
    }

    /** Takes the device waiting for confirmation, clearing it. */
    fun consumeConnectNewDevice(): SocketDevice? = _pendingConnectNewDevice.getAndUpdateNull()

    private fun MutableStateFlow<SocketDevice?>.getAndUpdateNull(): SocketDevice? = value.also { value = null }

    /** The user confirmed a new device: connect, remembering it as auto-connect when [isAuto]. */
    suspend fun confirmNewDeviceConnection(socketDevice: SocketDevice, isAuto: Boolean) =
        connect(socketDevice, if (isAuto) DeviceConnectType.AUTO_CONNECT else DeviceConnectType.APPROVED)

    fun clearConnectionFailure() {
        _connectionFailure.value = null
    }

    /** Forgets the pinned certificate of the failed device and connects again. */
    suspend fun trustNewCertificateAndConnect(failure: HttpDeviceConnectionFailure) {
        clearConnectionFailure()
        trustedCertificates.remove(failure.device.id)
        connect(failure.device)
    }

    fun updateSocketDeviceConnectType(socketDevice: SocketDevice, connectType: ConnectType) = Snapshot.withMutableSnapshot {
        val index = socketDevices.indexOfFirst { it.id == socketDevice.id }
        if (index >= 0) socketDevices[index] = socketDevices[index].copy(connectType = connectType)
        else socketDevices.add(socketDevice.copy(connectType = connectType))
    }

    /**
     * Pairs with [socketDevice]: marks it Loading, asks its device server (the access key from
     * [accessKey] when it wants one) and waits while its user decides. Ends Connect (the peer joins
     * [devices]), Rejected, or Fail (the error is published in [connectionFailure] and thrown).
     */
    suspend fun connect(
        socketDevice: SocketDevice,
        connectType: DeviceConnectType = DeviceConnectType.APPROVED,
        accessKey: String? = null,
    ) = withContext(Dispatchers.IO) {
        updateSocketDeviceConnectType(socketDevice, ConnectType.Loading)
        connectJobs[socketDevice.id] = coroutineContext.job
        try {
            val http = DeviceHttp(socketDevice.host, socketDevice.httpsPort, socketDevice.id, trustedCertificates)
            val request = buildJsonObject {
                put("id", deviceId); put("name", deviceName); put("type", platformType.name)
                put("fingerprint", certificate.fingerprint); put("httpsPort", httpsPort)
                accessKey?.let { put("accessKey", it) }
            }
            var reply = http.json("POST", "pair", body = request.toString()).jsonObject
            val requestId = reply["requestId"]?.jsonPrimitive?.content
            while (reply.status() == "waiting") {
                delay(PAIR_POLL_MILLIS)
                reply = http.json("GET", "pair", mapOf("requestId" to requestId.orEmpty())).jsonObject
            }
            if (reply.status() == "approved") {
                val fingerprint = http.seenFingerprint
                if (trustedCertificates.get(socketDevice.id) == null && fingerprint != null) trustedCertificates.put(socketDevice.id, fingerprint)
                database.deviceQueries.upsert(socketDevice.id, socketDevice.name, socketDevice.type.name)
                database.deviceConnectQueries.upsert(
                    socketDevice.id, DeviceCategory.CLIENT.name, connectType.name, -1,
                    reply.getValue("token").jsonPrimitive.content, fingerprint,
                )
                Snapshot.withMutableSnapshot {
                    devices.removeAll { it.id == socketDevice.id }
                    devices.add(Device(socketDevice.id, socketDevice.name, "${socketDevice.host}:${socketDevice.httpsPort}", type = socketDevice.type))
                }
                updateSocketDeviceConnectType(socketDevice, ConnectType.Connect)
            } else {
                updateSocketDeviceConnectType(socketDevice, ConnectType.Rejected)
            }
        } catch (e: CancellationException) {
            updateSocketDeviceConnectType(socketDevice, ConnectType.UnConnect)
            throw e
        } catch (e: Throwable) {
            updateSocketDeviceConnectType(socketDevice, ConnectType.Fail)
            _connectionFailure.value = HttpDeviceConnectionFailure(socketDevice, e)
            throw e
        } finally {
            connectJobs.remove(socketDevice.id)
        }
    }

    private fun JsonObject.status() = getValue("status").jsonPrimitive.content

    /**
     * Asks `GET /api/device/info` at [host]:[port] (the peer's file-share port) for the peer as a
     * socket device: UnConnect when we paired with it before, else New.
     */
    fun fetchSocketDevice(host: String, port: Int, timeoutMillis: Int): SocketDevice {
        val hostPart = if (host.contains(':')) "[$host]" else host
        val connection = URI("http://$hostPart:$port/api/device/info").toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        val info = Json.parseToJsonElement(connection.inputStream.use { it.readBytes().decodeToString() }).jsonObject
        val id = info.getValue("id").jsonPrimitive.content
        val known = database.deviceConnectQueries.select(id, DeviceCategory.CLIENT.name).executeAsOneOrNull()?.token != null
        return SocketDevice(
            id = id,
            name = info.getValue("name").jsonPrimitive.content,
            host = host,
            deviceType = runCatching { DeviceType.valueOf(info.getValue("type").jsonPrimitive.content) }.getOrDefault(DeviceType.JVM),
            connectType = if (known) ConnectType.UnConnect else ConnectType.New,
            httpsPort = info.getValue("httpsPort").jsonPrimitive.int,
            accessKey = info["accessKey"]?.jsonPrimitive?.booleanOrNull == true,
        )
    }

    /** Connects to the instance whose file-share port is [port] on [ip]; throws when none answers. */
    suspend fun connectDeviceByAddress(ip: String, port: Int) {
        val socketDevice = withContext(Dispatchers.IO) { fetchSocketDevice(ip, port, ADDRESS_TIMEOUT_MILLIS) }
        connect(socketDevice)
    }

    /**
     * Probes every host of each IPv4 address's /24 on [port] and adds the instances that answer
     * (not this one) to [socketDevices].
     */
    suspend fun scanner(addresses: List<String>, port: Int) = withContext(Dispatchers.IO) {
        val hosts = addresses.filter { it.count { c -> c == '.' } == 3 }
            .flatMap { address -> (1..254).map { "${address.substringBeforeLast('.')}.$it" } }.distinct()
        val permits = Semaphore(SCAN_CONCURRENCY)
        coroutineScope {
            hosts.map { host ->
                async { permits.withPermit { runCatching { fetchSocketDevice(host, port, SCAN_TIMEOUT_MILLIS) }.getOrNull() } }
            }.awaitAll()
        }.filterNotNull().filter { it.id != deviceId }.forEach { found ->
            Snapshot.withMutableSnapshot {
                val index = socketDevices.indexOfFirst { it.id == found.id }
                if (index < 0) socketDevices.add(found)
                else socketDevices[index] = found.copy(connectType = socketDevices[index].connectType)
            }
        }
    }

    /**
     * Cancels a connect in progress, or disconnects a connected device; false when neither. The
     * file screen goes back to the local disk when it showed the device.
     */
    fun disconnectSocketDevice(socketDevice: SocketDevice): Boolean {
        val job = connectJobs.remove(socketDevice.id)
        job?.cancel()
        val removed = Snapshot.withMutableSnapshot { devices.removeAll { it.id == socketDevice.id } }
        storages.remove(socketDevice.id)
        if ((fileState?.deskType?.value as? Device)?.id == socketDevice.id) fileState.updateDesk(FileProtocol.Local, Local())
        updateSocketDeviceConnectType(socketDevice, ConnectType.UnConnect)
        return job != null || removed
    }

    /** The files of the connected [device]. */
    fun openClient(device: Device): DeviceNetworkClient = DeviceNetworkClient(deviceHttp(device))

    private fun deviceHttp(device: Device): DeviceHttp {
        val connect = database.deviceConnectQueries.select(device.id, DeviceCategory.CLIENT.name).executeAsOne()
        val host = device.address.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
        val port = device.address.substringAfterLast(':').toInt()
        return DeviceHttp(host, port, device.id, trustedCertificates, connect.token)
    }

    /** The connected [device]'s files as a storage, one per device, for the file screen and the tasks. */
    fun storage(device: Device): DeviceStorage = storages.getOrPut(device.id) { DeviceStorage(device) { openClient(device) } }

    // ---- incoming -------------------------------------------------------------------------

    /**
     * A peer's pair request (from the device server): approved at once when paired before or when
     * auto-authorize is on, refused without the access key, else waiting for this user.
     */
    fun handlePairRequest(body: JsonObject, remoteHost: String): DeviceReply {
        val keyConfig = settingsState.fileShareAccessKeyConfig.value
        if (keyConfig.enabled && body["accessKey"]?.jsonPrimitive?.content != keyConfig.value) {
            return DeviceReply(401, reply("access_key"))
        }
        val peer = SocketDevice(
            id = body.getValue("id").jsonPrimitive.content,
            name = body.getValue("name").jsonPrimitive.content,
            host = remoteHost,
            deviceType = runCatching { DeviceType.valueOf(body.getValue("type").jsonPrimitive.content) }.getOrDefault(DeviceType.JVM),
            connectType = ConnectType.Connect,
            httpsPort = body["httpsPort"]?.jsonPrimitive?.int ?: 0,
        )
        val fingerprint = body["fingerprint"]?.jsonPrimitive?.content.orEmpty()
        val known = database.deviceConnectQueries.select(peer.id, DeviceCategory.SERVER.name).executeAsOneOrNull()
        when (known?.connectType) {
            DeviceConnectType.APPROVED.name, DeviceConnectType.AUTO_CONNECT.name -> {
                if (known.fingerprint != null && known.fingerprint != fingerprint) {
                    return DeviceReply(403, reply("rejected") { put("error", SERVER_CERTIFICATE_FINGERPRINT_MISMATCH_MESSAGE) })
                }
                val token = known.token ?: newToken().also { database.deviceConnectQueries.updateToken(peer.id, DeviceCategory.SERVER.name, it) }
                Snapshot.withMutableSnapshot { remoteDeviceConnections[peer.id] = peer }
                return DeviceReply(200, reply("approved") { put("token", token) })
            }
            DeviceConnectType.REJECTED.name, DeviceConnectType.PERMANENTLY_BANNED.name -> return DeviceReply(200, reply("rejected"))
        }
        val autoRoleId = settingsState.fileShareAutoAuthorizeRoleId.value
        if (settingsState.fileShareAutoAuthorizeDeviceConnect.value && autoRoleId != null) {
            val token = storeApproval(peer, fingerprint, DeviceConnectType.APPROVED, autoRoleId)
            return DeviceReply(200, reply("approved") { put("token", token) })
        }
        val request = incomingRequests.values.firstOrNull { it.socketDevice.id == peer.id && it.status == "waiting" }
            ?: IncomingPairRequest(UUID.randomUUID().toString(), peer, fingerprint).also {
                incomingRequests[it.requestId] = it
                RequestNotificationDispatcher.post(
                    notificationState,
                    RequestNotificationFactory.request(
                        RequestNotificationDispatcher.nextId(), it.requestId, RequestNotificationKind.Connect, peer.id, peer.name,
                        AppStrings.ui_device_connect_request, AppStrings.ui_arg0_at_arg1_asks_to_connect.format(peer.name, remoteHost),
                    ),
                )
            }
        return DeviceReply(200, reply("waiting") { put("requestId", request.requestId) })
    }

    /** The answer to the waiting request [requestId]; a final answer is given once. */
    fun pairStatus(requestId: String): DeviceReply {
        val request = incomingRequests[requestId] ?: return DeviceReply(404, reply("unknown"))
        if (request.status != "waiting") incomingRequests.remove(requestId)
        return DeviceReply(200, reply(request.status) { request.token?.let { put("token", it) } })
    }

    /** The waiting incoming request of [requestId], if it still waits. */
    fun incomingRequest(requestId: String): IncomingPairRequest? = incomingRequests[requestId]?.takeIf { it.status == "waiting" }

    /**
     * Lets the waiting [socketDevice] in with [roleId], stored as [connectionType].
     */
    fun approveIncoming(socketDevice: SocketDevice, connectionType: DeviceConnectType, roleId: Long) {
        val request = incomingRequests.values.firstOrNull { it.socketDevice.id == socketDevice.id && it.status == "waiting" } ?: return
        val token = storeApproval(socketDevice, request.fingerprint, connectionType, roleId)
        incomingRequests[request.requestId] = request.copy(status = "approved", token = token)
        RequestNotificationDispatcher.remove(notificationState, request.requestId)
    }

    /** Refuses the waiting request of [socketDevice]; it may ask again. */
    fun declineIncoming(socketDevice: SocketDevice) {
        val request = incomingRequests.values.firstOrNull { it.socketDevice.id == socketDevice.id && it.status == "waiting" } ?: return
        incomingRequests[request.requestId] = request.copy(status = "rejected")
        RequestNotificationDispatcher.remove(notificationState, request.requestId)
    }

    private fun storeApproval(peer: SocketDevice, fingerprint: String, connectionType: DeviceConnectType, roleId: Long): String {
        val token = newToken()
        database.deviceQueries.upsert(peer.id, peer.name, peer.type.name)
        database.deviceConnectQueries.upsert(peer.id, DeviceCategory.SERVER.name, connectionType.name, roleId, token, fingerprint)
        Snapshot.withMutableSnapshot { remoteDeviceConnections[peer.id] = peer }
        return token
    }

    /** The role of the peer holding [token], or null when no approved peer holds it. */
    fun roleIdOfToken(token: String): Long? = database.deviceConnectQueries.selectByToken(token, DeviceCategory.SERVER.name)
        .executeAsOneOrNull()
        ?.takeIf { it.connectType == DeviceConnectType.APPROVED.name || it.connectType == DeviceConnectType.AUTO_CONNECT.name }
        ?.roleId

    // ---- messages -------------------------------------------------------------------------

    val messages = DeviceMessageService(this, database, notificationState)

    /** Grows on every stored, sent or deleted message. */
    val deviceMessageRevision: StateFlow<Long> get() = messages.revision

    fun deviceMessageEndpoints(): List<DeviceMessageEndpointIdentity> = messages.endpoints()

    fun deviceConversationSummaries(): List<DeviceConversationSummary> = messages.summaries()

    /** Marks the conversation with [peerId] as on screen, reached over [endpoint]. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun openDeviceMessageConversation(peerId: String, endpoint: DeviceMessageEndpointIdentity) = messages.open(peerId)

    fun closeDeviceMessageConversation(peerId: String) = messages.close(peerId)

    suspend fun deleteDeviceMessageConversation(peerId: String) = messages.delete(peerId)

    /** A page of the conversation with [peerId] before the given message, newest first. */
    suspend fun loadOlderDeviceMessages(peerId: String, beforeSentAtMillis: Long, beforeLocalId: Long, limit: Long): List<DeviceStoredMessage> =
        messages.loadOlder(peerId, beforeSentAtMillis, beforeLocalId, limit)

    suspend fun sendDeviceMessage(endpoint: DeviceMessageEndpointIdentity, body: String): Result<Unit> = messages.send(endpoint, body)

    suspend fun retryDeviceMessage(endpoint: DeviceMessageEndpointIdentity, messageId: String): Result<Unit> = messages.retry(endpoint, messageId)

    // ---- remote open ----------------------------------------------------------------------

    /** Files peers asked this instance to open, waiting for the user (with remote-open confirm on). */
    val remoteOpenRequests: SnapshotStateList<RemoteOpenRequest> = mutableStateListOf()

    /** Asks the connected [device] to open this instance's file [path]; it answers "opened" or "waiting". */
    suspend fun remoteOpen(device: Device, path: String): String = withContext(Dispatchers.IO) {
        deviceHttp(device).json("POST", "open", mapOf("path" to path)).jsonObject.status()
    }

    /**
     * A paired peer's open request (from the device server): with remote-open confirm on the user is
     * asked first, else the file is downloaded and opened at once. The peer must be connected here too.
     */
    fun handleRemoteOpen(peerId: String, path: String): DeviceReply {
        val peer = devices.firstOrNull { it.id == peerId } ?: return DeviceReply(409, reply("not_connected"))
        val request = RemoteOpenRequest(UUID.randomUUID().toString(), peer, path)
        if (!settingsState.remoteOpenConfirmEnabled.value) {
            openRemoteFile(request)
            return DeviceReply(200, reply("opened"))
        }
        remoteOpenRequests.add(request)
        RequestNotificationDispatcher.post(
            notificationState,
            RequestNotificationFactory.request(
                RequestNotificationDispatcher.nextId(), request.requestId, RequestNotificationKind.RemoteOpen, peer.id, peer.name,
                AppStrings.ui_remote_open_request, AppStrings.ui_remote_open_request_arg0_arg1.format(peer.name, File(path).name),
            ),
        )
        return DeviceReply(200, reply("waiting"))
    }

    /** Downloads the file of [request] into the remote-open folder and opens it; returns the local file. */
    suspend fun approveRemoteOpen(request: RemoteOpenRequest): File = withContext(Dispatchers.IO) {
        remoteOpenRequests.remove(request)
        RequestNotificationDispatcher.remove(notificationState, request.requestId)
        openRemoteFile(request)
    }

    fun declineRemoteOpen(request: RemoteOpenRequest) {
        remoteOpenRequests.remove(request)
        RequestNotificationDispatcher.remove(notificationState, request.requestId)
    }

    private fun openRemoteFile(request: RemoteOpenRequest): File {
        val folder = File(settingsState.remoteOpenDownloadDirectory.value.ifBlank { PathUtils.getCachePath() }).apply { mkdirs() }
        val file = File(folder, request.path.substringAfterLast('/').substringAfterLast('\\'))
        file.outputStream().use { openClient(request.device).download(request.path, it) }
        runCatching { java.awt.Desktop.getDesktop().open(file) }
        return file
    }

    // ---- WebRTC rooms ---------------------------------------------------------------------

    /** This instance in a WebRTC room; room peers are paired and browsed through the tunnel as devices. */
    private val webRtc = WebRtcRoomConnection(this)

    val webRtcConnectionStatus: StateFlow<WebRtcConnectionStatus> get() = webRtc.status

    /** The joined (or joining) room's connection; null outside a room. */
    val webRtcRoomConfig: StateFlow<WebRtcConfig?> get() = webRtc.config

    /** The room's other members and their sessions. */
    val webRtcPeerSessionStates: StateFlow<List<WebRtcPeerSessionSummary>> get() = webRtc.peers

    val webRtcLastError: StateFlow<String?> get() = webRtc.lastError

    /** Joins [profile]'s room (leaving the one joined before); true once joined. */
    suspend fun connectWebRtcRoom(profile: WebRtcRoomProfile): Boolean = webRtc.connect(profile.toWebRtcConfig())

    /** One room at a time: tries [profiles] in turn and stays in the first that joins. */
    suspend fun connectRooms(profiles: List<WebRtcRoomProfile>): Boolean = profiles.any { connectWebRtcRoom(it) }

    fun disconnectWebRtcRoom() = webRtc.disconnect()

    /** Connects the room peer [id]: a peer connection, then pairing as with a LAN device. */
    fun connectWebRtcPeer(id: String) = webRtc.connectPeer(id)

    fun disconnectWebRtcPeer(id: String) = webRtc.disconnectPeer(id)

    // ---- end of WebRTC rooms --------------------------------------------------------------

    private fun newToken() = UUID.randomUUID().toString() + UUID.randomUUID().toString()

    private fun reply(status: String, more: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) =
        buildJsonObject { put("status", status); more() }

    companion object {
        const val DEVICE_ID = "settings.device.id"
        const val DEVICE_NAME = "settings.device.name"
        const val DEVICE_HTTPS_PORT = "settings.device.httpsPort"
        private const val PAIR_POLL_MILLIS = 500L
        private const val ADDRESS_TIMEOUT_MILLIS = 3000
        private const val SCAN_TIMEOUT_MILLIS = 400
        private const val SCAN_CONCURRENCY = 64
    }
}
