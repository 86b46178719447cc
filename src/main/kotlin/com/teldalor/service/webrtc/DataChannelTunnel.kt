package com.teldalor.service.webrtc

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * TCP streams over one data channel, so the device protocol runs over it unchanged: [listen] opens
 * a loopback port whose connections go to the peer, and a stream the peer opens is connected to
 * this instance's device server on [devicePort]. Each message is a frame: a byte (0 open, 1 data,
 * 2 close), the stream id (odd from the side that offered, even from the other) and the data.
 * [onOpen] gets the tunnel once the channel is open.
 */
class DataChannelTunnel(
    private val channel: RTCDataChannel,
    initiator: Boolean,
    private val devicePort: Int,
    private val onOpen: (DataChannelTunnel) -> Unit,
) : RTCDataChannelObserver {
    private class Stream(var socket: Socket?) {
        val writer: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "webrtc-tunnel-write").apply { isDaemon = true } }
    }

    private val streams = ConcurrentHashMap<Int, Stream>()
    private val nextId = AtomicInteger(if (initiator) 1 else 2)
    private var server: ServerSocket? = null

    init {
        channel.registerObserver(this)
        if (channel.state == RTCDataChannelState.OPEN) onOpen(this)
    }

    /** The loopback port whose connections reach the peer's device server; opened on first use. */
    @Synchronized
    fun listen(): Int = (server ?: ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { socket ->
        server = socket
        thread(isDaemon = true, name = "webrtc-tunnel") {
            while (!socket.isClosed) {
                val local = runCatching { socket.accept() }.getOrNull() ?: break
                val id = nextId.getAndAdd(2)
                streams[id] = Stream(local)
                send(OPEN, id)
                read(id, local)
            }
        }
    }).localPort

    /** Sends what [socket] gives as the stream [id]'s data, then its close. */
    private fun read(id: Int, socket: Socket) {
        thread(isDaemon = true, name = "webrtc-tunnel-read") {
            val buffer = ByteArray(CHUNK)
            runCatching {
                socket.getInputStream().let { input ->
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        send(DATA, id, buffer, n)
                    }
                }
            }
            if (streams.containsKey(id)) send(CLOSE, id)
            closeStream(id)
        }
    }

    private fun closeStream(id: Int) {
        val stream = streams.remove(id) ?: return
        stream.writer.execute { runCatching { stream.socket?.close() } }
        stream.writer.shutdown()
    }

    @Synchronized
    private fun send(type: Byte, id: Int, data: ByteArray = ByteArray(0), length: Int = 0) {
        while (channel.bufferedAmount > MAX_BUFFERED && channel.state == RTCDataChannelState.OPEN) Thread.sleep(5)
        val frame = ByteBuffer.allocate(5 + length).put(type).putInt(id).put(data, 0, length).flip() as ByteBuffer
        runCatching { channel.send(RTCDataChannelBuffer(frame, true)) }
    }

    override fun onMessage(buffer: RTCDataChannelBuffer) {
        val data = buffer.data
        val type = data.get()
        val id = data.getInt()
        val bytes = ByteArray(data.remaining()).also { data.get(it) }
        when (type) {
            OPEN -> {
                val stream = Stream(null).also { streams[id] = it }
                stream.writer.execute {
                    runCatching { Socket(InetAddress.getLoopbackAddress(), devicePort) }
                        .onSuccess { stream.socket = it; read(id, it) }
                        .onFailure { send(CLOSE, id); closeStream(id) }
                }
            }
            DATA -> streams[id]?.let { stream -> stream.writer.execute { runCatching { stream.socket?.getOutputStream()?.write(bytes) } } }
            CLOSE -> closeStream(id)
        }
    }

    override fun onStateChange() {
        when (channel.state) {
            RTCDataChannelState.OPEN -> onOpen(this)
            RTCDataChannelState.CLOSED -> close()
            else -> Unit
        }
    }

    override fun onBufferedAmountChange(previousAmount: Long) = Unit

    /** Closes the loopback port and every stream. */
    fun close() {
        runCatching { server?.close() }
        streams.keys.toList().forEach(::closeStream)
        runCatching { channel.close() }
    }

    private companion object {
        const val OPEN: Byte = 0
        const val DATA: Byte = 1
        const val CLOSE: Byte = 2
        const val CHUNK = 16 * 1024
        const val MAX_BUFFERED = 4L * 1024 * 1024
    }
}
