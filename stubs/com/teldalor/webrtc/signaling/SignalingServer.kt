/*
 * Stand-in for the user's own WebRTC signaling server, which cannot be had here: a small working
 * one for the room connection (WebRtcRoomConnection) to join. Rooms by id; a client sends
 * `join {room, peer {id, ...}}` and gets `peers {peers}` (the others), the others get
 * `joined {peer}`, and `left {id}` when it goes; any message with `to` (offer, answer, candidate)
 * is passed to that peer of the room with `from` in its place. Plain `ws://`, no accounts.
 */
package com.teldalor.webrtc.signaling

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/** The signaling stand-in on [host]:[port] (0: a free port; [start] returns the one bound). */
class SignalingServer(private val host: String, private val port: Int) {
    private class Member(val peer: JsonObject, val session: DefaultWebSocketServerSession)

    private val rooms = ConcurrentHashMap<String, ConcurrentHashMap<String, Member>>()
    private var server: EmbeddedServer<*, *>? = null

    fun start(): Int {
        val engine = embeddedServer(CIO, port = port, host = host) {
            install(WebSockets)
            routing { webSocket("/{path...}") { serve(this) } }
        }.start(wait = false)
        server = engine
        return runBlocking { engine.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(0, 0)
        server = null
    }

    private suspend fun serve(session: DefaultWebSocketServerSession) {
        var room: String? = null
        var id: String? = null
        try {
            for (frame in session.incoming) {
                if (frame !is Frame.Text) continue
                val message = Json.parseToJsonElement(frame.readText()).jsonObject
                val to = message["to"]?.jsonPrimitive?.content
                if (message["type"]?.jsonPrimitive?.content == "join") {
                    val peer = message.getValue("peer").jsonObject
                    room = message.getValue("room").jsonPrimitive.content
                    id = peer.getValue("id").jsonPrimitive.content
                    val members = rooms.getOrPut(room) { ConcurrentHashMap() }
                    val others = members.filterKeys { it != id }.values
                    session.send(buildJsonObject { put("type", "peers"); put("peers", buildJsonArray { others.forEach { add(it.peer) } }) })
                    others.forEach { it.session.send(buildJsonObject { put("type", "joined"); put("peer", peer) }) }
                    members[id] = Member(peer, session)
                } else if (to != null && room != null && id != null) {
                    val relayed = JsonObject(message - "to" + ("from" to JsonPrimitive(id)))
                    rooms[room]?.get(to)?.session?.send(relayed)
                }
            }
        } finally {
            val members = room?.let { rooms[it] }
            if (members != null && id != null && members[id]?.session === session) {
                members.remove(id)
                members.values.forEach { runCatching { it.session.send(buildJsonObject { put("type", "left"); put("id", id) }) } }
            }
        }
    }

    private suspend fun DefaultWebSocketServerSession.send(message: JsonObject) = outgoing.send(Frame.Text(message.toString()))
}

/**
 * Runs the stand-in until stopped: `[port] [host]`, by default a free port on the loopback address
 * (give the machine's own address to reach it from another host).
 */
fun main(args: Array<String>) {
    val host = args.getOrNull(1) ?: InetAddress.getLoopbackAddress().hostAddress
    val port = SignalingServer(host, args.getOrNull(0)?.toInt() ?: 0).start()
    println("Signaling stand-in on ws://$host:$port/")
    Thread.currentThread().join()
}
