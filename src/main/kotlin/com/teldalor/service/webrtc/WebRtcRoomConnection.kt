package com.teldalor.service.webrtc

import com.teldalor.data.main.device.DeviceType
import com.teldalor.service.data.SocketDevice
import com.teldalor.service.webrtc.controller.core.WebRtcPeer
import com.teldalor.service.webrtc.controller.core.WebRtcPeerSessionState
import com.teldalor.service.webrtc.controller.core.WebRtcPeerSessionSummary
import com.teldalor.service.webrtc.models.WebRtcConfig
import com.teldalor.service.webrtc.models.WebRtcConnectionStatus
import com.teldalor.ui.state.main.DeviceState
import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json
import strings.AppStrings
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * This instance in one WebRTC room: joins the room on the signaling server of [WebRtcConfig] over a
 * WebSocket, lists the other members as peers, and builds a peer connection with a data channel to
 * a peer on connect (the peer answers on its side). The data channel carries the device protocol
 * ([DataChannelTunnel]), so a peer is paired and browsed through [deviceState] as a LAN device is.
 *
 * Signaling messages (JSON): `join {room, peer {id, name, deviceType}}` out; `peers {peers}`,
 * `joined {peer}`, `left {id}` and `error {message}` in; `offer {sdp}`, `answer {sdp}`,
 * `candidate {sdpMid, sdpMLineIndex, candidate}` relayed with `to` out and `from` in.
 */
class WebRtcRoomConnection(private val deviceState: DeviceState) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client by lazy { HttpClient(CIO) { install(WebSockets) } }
    private var session: DefaultClientWebSocketSession? = null
    private var roomJob: Job? = null
    private val links = ConcurrentHashMap<String, PeerLink>()

    private val _status = MutableStateFlow(WebRtcConnectionStatus.Idle)
    val status: StateFlow<WebRtcConnectionStatus> = _status.asStateFlow()
    private val _config = MutableStateFlow<WebRtcConfig?>(null)
    val config: StateFlow<WebRtcConfig?> = _config.asStateFlow()
    private val _peers = MutableStateFlow<List<WebRtcPeerSessionSummary>>(emptyList())
    val peers: StateFlow<List<WebRtcPeerSessionSummary>> = _peers.asStateFlow()
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * Leaves the room joined before and joins the room of [config]; returns once the server listed
     * the room's peers (true) or the join failed (false, the reason in [lastError]).
     */
    suspend fun connect(config: WebRtcConfig): Boolean {
        disconnect()
        _config.value = config
        _status.value = WebRtcConnectionStatus.Connecting
        _lastError.value = null
        val joined = CompletableDeferred<Boolean>()
        roomJob = scope.launch {
            try {
                val ws = client.webSocketSession(config.wssUrl) { config.headers.forEach { (key, value) -> header(key, value) } }
                session = ws
                ws.send(Frame.Text(buildJsonObject {
                    put("type", "join"); put("room", config.roomId)
                    put("peer", buildJsonObject { put("id", deviceState.deviceId); put("name", deviceState.deviceName); put("deviceType", DeviceType.JVM.name) })
                }.toString()))
                for (frame in ws.incoming) {
                    if (frame !is Frame.Text) continue
                    val message = Json.parseToJsonElement(frame.readText()).jsonObject
                    handle(message)
                    if (message.text("type") == "peers") joined.complete(true)
                }
                fail(AppStrings.webrtc_signaling_closed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                fail(e.message ?: e.javaClass.simpleName)
            } finally {
                joined.complete(false)
            }
        }
        return joined.await().also { if (it) _status.value = WebRtcConnectionStatus.Connected }
    }

    private fun fail(reason: String) {
        if (_status.value == WebRtcConnectionStatus.Idle) return
        _lastError.value = reason
        _status.value = WebRtcConnectionStatus.Failed
        closeLinks()
        _peers.value = emptyList()
    }

    /** Leaves the room: closes the peer connections and the signaling WebSocket. */
    fun disconnect() {
        closeLinks()
        val ws = session
        session = null
        roomJob?.cancel()
        roomJob = null
        if (ws != null) scope.launch { runCatching { ws.close() } }
        _peers.value = emptyList()
        _config.value = null
        _status.value = WebRtcConnectionStatus.Idle
    }

    private fun closeLinks() {
        links.keys.toList().forEach(::closePeer)
    }

    /**
     * Connects the room peer [peerId]: builds the peer connection (or takes the one the peer
     * opened), waits for the data channel and pairs with the peer's device server through it.
     */
    fun connectPeer(peerId: String) {
        val peer = _peers.value.firstOrNull { it.peer.id == peerId }?.peer ?: return
        setPeer(peerId, WebRtcPeerSessionState.Connecting)
        scope.launch {
            try {
                val link = links[peerId] ?: PeerLink(peerId, initiator = true).also { links[peerId] = it; it.offer() }
                val tunnel = withTimeoutOrNull(CHANNEL_OPEN_TIMEOUT_MILLIS) { link.tunnel.await() } ?: error(AppStrings.webrtc_peer_connection_failed)
                val port = tunnel.listen()
                deviceState.connect(SocketDevice(peer.id, peer.name, InetAddress.getLoopbackAddress().hostAddress, peer.deviceType, httpsPort = port))
                if (deviceState.devices.any { it.id == peerId }) {
                    setPeer(peerId, WebRtcPeerSessionState.Connected)
                    // The room card shows the last error; a peer connected since is the newer word.
                    _lastError.value = null
                } else setPeer(peerId, WebRtcPeerSessionState.Failed, AppStrings.ui_device_rejected)
            } catch (e: CancellationException) {
                // An offer from the peer replaced this link: wait on the link that answers it.
                if (links[peerId]?.initiator == false) connectPeer(peerId) else setPeer(peerId, WebRtcPeerSessionState.InRoom)
            } catch (e: Throwable) {
                closePeer(peerId)
                _lastError.value = e.message ?: e.javaClass.simpleName
                setPeer(peerId, WebRtcPeerSessionState.Failed, _lastError.value)
            }
        }
    }

    /** Disconnects the room peer [peerId]: its device goes and its peer connection closes. */
    fun disconnectPeer(peerId: String) {
        closePeer(peerId)
        setPeer(peerId, WebRtcPeerSessionState.InRoom)
    }

    private fun closePeer(peerId: String) {
        _peers.value.firstOrNull { it.peer.id == peerId }?.let {
            deviceState.disconnectSocketDevice(SocketDevice(it.peer.id, it.peer.name, "", it.peer.deviceType))
        }
        links.remove(peerId)?.close()
    }

    private fun setPeer(peerId: String, state: WebRtcPeerSessionState, error: String? = null) = _peers.update { list ->
        list.map { if (it.peer.id == peerId) it.copy(state = state, error = error) else it }
    }

    private fun handle(message: JsonObject) {
        when (message.text("type")) {
            "peers" -> _peers.value = message.getValue("peers").jsonArray.map { WebRtcPeerSessionSummary(it.jsonObject.toPeer()) }
            "joined" -> {
                val peer = message.getValue("peer").jsonObject.toPeer()
                _peers.update { list -> list.filter { it.peer.id != peer.id } + WebRtcPeerSessionSummary(peer) }
            }
            "left" -> {
                val id = message.text("id")
                closePeer(id)
                _peers.update { list -> list.filter { it.peer.id != id } }
            }
            "error" -> _lastError.value = message.text("message")
            "offer" -> {
                val from = message.text("from")
                val own = links[from]
                // Both sides offered at once: the side with the smaller id keeps its own offer.
                if (own != null && own.initiator && deviceState.deviceId < from) return
                own?.close()
                PeerLink(from, initiator = false).also { links[from] = it }.answer(message.text("sdp"))
            }
            "answer" -> links[message.text("from")]?.remote(RTCSessionDescription(RTCSdpType.ANSWER, message.text("sdp")))
            "candidate" -> links[message.text("from")]?.candidate(
                RTCIceCandidate(message.text("sdpMid"), message.getValue("sdpMLineIndex").jsonPrimitive.int, message.text("candidate"))
            )
        }
    }

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    private fun JsonObject.toPeer() = WebRtcPeer(
        text("id"), text("name"),
        runCatching { DeviceType.valueOf(text("deviceType")) }.getOrDefault(DeviceType.JVM),
    )

    private fun signal(to: String, type: String, more: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) {
        val ws = session ?: return
        val text = buildJsonObject { put("type", type); put("to", to); more() }.toString()
        scope.launch { runCatching { ws.send(Frame.Text(text)) } }
    }

    /** The peer connection with one room peer; [tunnel] completes once its data channel is open. */
    private inner class PeerLink(val peerId: String, val initiator: Boolean) : PeerConnectionObserver {
        val tunnel = CompletableDeferred<DataChannelTunnel>()
        private var opened: DataChannelTunnel? = null
        private val pendingCandidates = mutableListOf<RTCIceCandidate>()
        private var remoteSet = false
        private val connection: RTCPeerConnection = factory.createPeerConnection(
            RTCConfiguration().apply {
                iceServers = _config.value?.iceServers.orEmpty().map { server ->
                    RTCIceServer().apply { urls = listOf(server.url); username = server.username; password = server.password }
                }
            },
            this,
        )

        fun offer() {
            attach(connection.createDataChannel(CHANNEL_LABEL, RTCDataChannelInit()))
            connection.createOffer(RTCOfferOptions(), described { signal(peerId, "offer") { put("sdp", it.sdp) } })
        }

        fun answer(sdp: String) {
            remote(RTCSessionDescription(RTCSdpType.OFFER, sdp)) {
                connection.createAnswer(RTCAnswerOptions(), described { signal(peerId, "answer") { put("sdp", it.sdp) } })
            }
        }

        fun remote(description: RTCSessionDescription, then: () -> Unit = {}) {
            connection.setRemoteDescription(description, object : SetSessionDescriptionObserver {
                override fun onSuccess() {
                    synchronized(pendingCandidates) {
                        remoteSet = true
                        pendingCandidates.forEach(connection::addIceCandidate)
                        pendingCandidates.clear()
                    }
                    then()
                }

                override fun onFailure(error: String) = failLink(error)
            })
        }

        fun candidate(candidate: RTCIceCandidate) = synchronized(pendingCandidates) {
            if (remoteSet) connection.addIceCandidate(candidate) else pendingCandidates.add(candidate)
        }

        /** Sets the created description as the local one, then hands it to [send]. */
        private fun described(send: (RTCSessionDescription) -> Unit) = object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) {
                connection.setLocalDescription(description, object : SetSessionDescriptionObserver {
                    override fun onSuccess() = send(description)
                    override fun onFailure(error: String) = failLink(error)
                })
            }

            override fun onFailure(error: String) = failLink(error)
        }

        private fun attach(channel: RTCDataChannel) {
            DataChannelTunnel(channel, initiator, deviceState.httpsPort) { opened = it; tunnel.complete(it) }
        }

        private fun failLink(error: String) {
            tunnel.completeExceptionally(IllegalStateException(error))
        }

        override fun onIceCandidate(candidate: RTCIceCandidate) = signal(peerId, "candidate") {
            put("sdpMid", candidate.sdpMid); put("sdpMLineIndex", candidate.sdpMLineIndex); put("candidate", candidate.sdp)
        }

        override fun onDataChannel(channel: RTCDataChannel) = attach(channel)

        override fun onConnectionChange(state: RTCPeerConnectionState) {
            if (state != RTCPeerConnectionState.FAILED) return
            failLink(AppStrings.webrtc_peer_connection_failed)
            // Closed off the native callback thread: the peer's device goes with the connection.
            if (links[peerId] === this) scope.launch {
                closePeer(peerId)
                setPeer(peerId, WebRtcPeerSessionState.Failed, AppStrings.webrtc_peer_connection_failed)
            }
        }

        fun close() {
            opened?.close()
            tunnel.cancel()
            connection.close()
        }
    }

    companion object {
        private const val CHANNEL_LABEL = "teldalor-device"
        private const val CHANNEL_OPEN_TIMEOUT_MILLIS = 30_000L

        /** One factory for the process, with the headless audio module (no sound device needed). */
        private val factory by lazy { PeerConnectionFactory(HeadlessAudioDeviceModule()) }
    }
}
