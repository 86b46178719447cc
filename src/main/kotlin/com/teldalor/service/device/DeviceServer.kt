/*
 * Serves pairing, messages, sharing and this device's files to peers over HTTPS. start() creates
 * one server whose single context sends every /api/device/ request to handle(). handle() answers
 * pairing and messages before any role check and needs a token that maps to a role for all other
 * routes. It passes share routes to the share transfer and checks file routes against the role's
 * permission rows with allows(). Each exchange is closed after handling, and an exception becomes
 * a 500 with its message.
 */
package com.teldalor.service.device

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.teldalor.db.DevicePermission
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.service.http.tls.DeviceCertificate
import com.teldalor.ui.state.main.DeviceState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import strings.AppStrings
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/**
 * What a peer asks to do with a path; a role's [DevicePermission] allows it through `useAll` or
 * the action's own flag.
 */
enum class DeviceFileAction { Read, Write, Remove, Rename }

/**
 * Whether one of these permissions covers [path] (its folder is [path] or above it) for [action].
 */
fun List<DevicePermission>.allows(path: String, action: DeviceFileAction): Boolean {
    // Both paths are canonicalized so ".." segments resolve before the prefix test.
    // Path.startsWith compares whole name elements, so a permission on /data/a covers /data/a/b
    // but not /data/ab.
    val target = File(path).canonicalFile.toPath()
    // One matching row is enough, and an empty list allows nothing. For example, a row for /home/u
    // with only read set allows Read of /home/u/x.txt but not Write.
    return any { permission ->
        target.startsWith(File(permission.path).canonicalFile.toPath()) && (permission.useAll || when (action) {
            DeviceFileAction.Read -> permission.read
            DeviceFileAction.Write -> permission.write
            DeviceFileAction.Remove -> permission.remove
            DeviceFileAction.Rename -> permission.rename
        })
    }
}

/** An answer of the device server with its HTTP status. */
class DeviceReply(val status: Int, val body: JsonObject)

/**
 * The device server: HTTPS with this instance's [certificate] (the JDK server; Ktor's CIO server
 * has no TLS connector). Routes under `/api/device`: `POST pair` (a peer's id, name, type,
 * fingerprint, httpsPort, accessKey), `GET pair?requestId=` (the answer while the user is asked),
 * and for a paired peer (`Authorization: Bearer <token>`) `GET files/list|stat|download?path=`,
 * `POST files/upload|mkdir|delete?path=`, `POST files/rename?from=&to=`, each checked against the
 * peer's role; a refusal is 403 with its reason as text. `share/request|upload|cancel` take the
 * files a peer sends ([DeviceShareTransfer]).
 * `POST messages` takes a paired peer's message.
 * `POST open?path=` opens the peer's file here.
 */
class DeviceServer(
    private val deviceState: DeviceState,
    private val database: TeldaLorDatabase,
    private val certificate: DeviceCertificate,
) {
    /**
     * Null while stopped; start and stop are synchronized on the instance, so they never run at
     * the same time.
     */
    private var server: HttpsServer? = null

    @Synchronized
    fun start(port: Int) {
        // A second start while running is ignored, even with another port.
        if (server != null) return
        server = HttpsServer.create(InetSocketAddress(port), 0).apply {
            httpsConfigurator = HttpsConfigurator(certificate.serverContext())
            // Daemon threads let the JVM exit without stop(); the cached pool adds a thread when
            // all are busy.
            executor = Executors.newCachedThreadPool { Thread(it, "device-server").apply { isDaemon = true } }
            // exchange.use closes the exchange after every request, so the handlers below never
            // close it themselves.
            createContext("/api/device/") { exchange -> exchange.use { runCatching { handle(it) }.onFailure { e -> it.text(500, e.message ?: "") } } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        // A delay of 0 stops at once without waiting for exchanges still running.
        server?.stop(0)
        server = null
    }

    /**
     * Parts without '=' are dropped, only values are decoded, and a repeated key keeps its last
     * value. For example, "path=%2Fa&x" gives {path=/a}.
     */
    private fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

    private fun HttpExchange.text(status: Int, text: String, type: String = "text/plain; charset=utf-8") {
        val bytes = text.toByteArray()
        responseHeaders.set("Content-Type", type)
        // For the JDK server, -1 means no body follows; 0 would mean a chunked body of unknown
        // length.
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private fun HttpExchange.json(status: Int, json: JsonElement) = text(status, json.toString(), "application/json")

    private fun handle(exchange: HttpExchange) {
        // The route is the path after the prefix: "/api/device/files/list" gives "files/list".
        val route = exchange.requestURI.path.removePrefix("/api/device/")
        val query = exchange.query()
        // Pairing comes before the token check because an unpaired peer has no token yet. POST
        // starts a request, and any other method polls it by requestId.
        if (route == "pair") {
            val reply = if (exchange.requestMethod == "POST") {
                val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()) as JsonObject
                deviceState.handlePairRequest(body, exchange.remoteAddress.address.hostAddress)
            } else {
                deviceState.pairStatus(query["requestId"].orEmpty())
            }
            return exchange.json(reply.status, reply.body)
        }
        // Without a "Bearer " prefix, the header value is passed on as it is.
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        // Messages get the token as given, before the role lookup, so a token without a role still
        // reaches the message handler.
        if (route == "messages" && exchange.requestMethod == "POST") {
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()) as JsonObject
            val reply = deviceState.messages.receive(body, token)
            return exchange.json(reply.status, reply.body)
        }
        // Every later route needs a token that maps to a role; otherwise the answer is 401.
        val roleId = token?.let(deviceState::roleIdOfToken) ?: return exchange.text(401, AppStrings.device_not_paired)
        if (route.startsWith("share/")) {
            // The peer id comes from the token. A null shareTransfer gives 404, and so does a
            // share route the transfer does not know, because its handle returns null.
            val reply = deviceState.shareTransfer?.handle(route, exchange.requestMethod, deviceState.deviceIdOfToken(token).orEmpty(), query, exchange.requestBody,
                exchange.remoteAddress.address.hostAddress)
                ?: return exchange.text(404, "")
            return exchange.json(reply.status, reply.body)
        }
        val permissions = database.devicePermissionQueries.selectByRoleId(roleId).executeAsList()
        // On refusal this sends the 403 itself, so callers only return when it is false and the
        // exchange is never answered twice.
        fun check(path: String, action: DeviceFileAction): Boolean = permissions.allows(path, action).also {
            if (!it) exchange.text(403, AppStrings.device_permission_denied_arg0_arg1.format(action.name, path))
        }
        val path = query["path"].orEmpty()
        val file = File(path)
        when (route) {
            "open" -> {
                // The peer id is looked up from the token among the SERVER connection rows.
                val peerId = database.deviceConnectQueries.selectByToken(token, DeviceCategory.SERVER.name).executeAsOne().deviceId
                val reply = deviceState.handleRemoteOpen(peerId, path)
                exchange.json(reply.status, reply.body)
            }
            "files/list" -> {
                // At the root ("" or "/"), the role's own folders that exist are listed, with no
                // Read check, so a peer can see where its permissions start.
                val entries = if (path.isBlank() || path == "/") {
                    permissions.map { File(it.path) }.filter { it.exists() }
                } else {
                    if (!check(path, DeviceFileAction.Read)) return
                    // Folders come first, then names in case-insensitive order. A null from
                    // listFiles, when the path is not a readable folder, gives an empty list.
                    file.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
                }
                exchange.json(200, buildJsonArray { entries.forEach { addJsonObject { entry(it) } } })
            }
            "files/stat" -> {
                if (!check(path, DeviceFileAction.Read)) return
                if (!file.exists()) return exchange.text(404, "")
                exchange.json(200, buildJsonObject { entry(file) })
            }
            "files/download" -> {
                if (!check(path, DeviceFileAction.Read)) return
                if (!file.isFile) return exchange.text(404, "")
                // The length is known, so the body is sent with a fixed length rather than
                // chunked.
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
            "files/upload" -> {
                if (!check(path, DeviceFileAction.Write)) return
                // An existing file is overwritten, and parent folders are not created here.
                file.outputStream().use { out -> exchange.requestBody.copyTo(out) }
                exchange.text(200, "")
            }
            "files/mkdir" -> {
                if (!check(path, DeviceFileAction.Write)) return
                file.mkdirs()
                exchange.text(200, "")
            }
            "files/rename" -> {
                val from = query["from"].orEmpty()
                val to = query["to"].orEmpty()
                // Both the source and the target need Rename permission; when renameTo returns
                // false the answer is 409.
                if (!check(from, DeviceFileAction.Rename) || !check(to, DeviceFileAction.Rename)) return
                if (!File(from).renameTo(File(to))) return exchange.text(409, "")
                exchange.text(200, "")
            }
            "files/delete" -> {
                if (!check(path, DeviceFileAction.Remove)) return
                // Removes a folder with everything under it. The boolean result is ignored, so a
                // partial delete still answers 200.
                file.deleteRecursively()
                exchange.text(200, "")
            }
            else -> exchange.text(404, "")
        }
    }

    private fun kotlinx.serialization.json.JsonObjectBuilder.entry(file: File) {
        put("name", file.name)
        put("path", file.path)
        put("dir", file.isDirectory)
        // Folders report size 0; lastModified is in milliseconds since the epoch and is 0 when
        // unknown.
        put("size", if (file.isDirectory) 0 else file.length())
        put("updated", file.lastModified())
    }
}
