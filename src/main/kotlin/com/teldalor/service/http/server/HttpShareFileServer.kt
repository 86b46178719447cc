/*
 * Runs the link-share HTTP session. start binds a CIO server whose routes read and change the
 * shared FileShareState, and stop shuts it down. A browser visitor calls hello to become a pending
 * device with a six-digit code, then polls status until the host authorizes or rejects it. Once
 * authorized, it lists and downloads inside the entries its LinkShareAccess holds and, if upload
 * is allowed, posts files into the save folder. Request threads change state only through mutate,
 * and record wraps each download or upload so the share history shows how it ended.
 */
package com.teldalor.service.http.server

import androidx.compose.runtime.snapshots.Snapshot
import com.teldalor.data.file.ShareHistoryDirection
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.data.main.device.Device
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareStatus
import com.teldalor.ui.state.file.LinkShareAccess
import com.teldalor.ui.state.settings.SettingsState
import com.teldalor.utils.DeviceRequestLogUtils
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.request.contentLength
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.uri
import io.ktor.server.request.userAgent
import io.ktor.server.response.header
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.jvm.javaio.toInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.util.UUID
import kotlin.random.Random

/**
 * The app's HTTP server for link sharing, on the file-share port: a browser that opens
 * `http://<address>:<port>/` registers as a visitor of [fileShareState] and, once the host allows
 * it, lists and downloads the files it was given and uploads when it may.
 *
 * Routes: `GET /` the visitor page; under `/api` (visitor id in the `X-Visitor-Id` header or the
 * `id` query parameter, access key in `X-Access-Key` or `key` while it is on) `POST hello`,
 * `GET status`, `GET files[?path=]`, `GET download?path=`, `POST upload/request`,
 * `POST upload?name=` with the file's bytes as body; `GET /api/device/info` (no key) tells this
 * instance's [deviceInfo] to other instances.
 */
class HttpShareFileServer(
    private val fileShareState: FileShareState,
    private val settingsState: SettingsState,
    private val historyStore: ShareHistoryStore,
) {
    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    /** This instance as other instances see it, set by the device service. */
    var deviceInfo: (() -> JsonElement)? = null

    /** Serializes the server threads' changes of the share state, each applied as one snapshot. */
    private val stateLock = Any()

    fun isRunning(): Boolean = server != null

    /**
     * Starts listening on [port] on every interface; does nothing while already running. Throws
     * when the port cannot be bound.
     */
    @Synchronized
    fun start(port: Int) {
        // A second start while running keeps the existing server and ignores the new port.
        if (server != null) return
        // When binding throws, server stays null and the running flag below is not set.
        server = startCioServer("Share server", port, "0.0.0.0") { shareRoutes() }
        fileShareState.setHttpServerRunning(true)
    }

    /**
     * Stops listening and forgets every visitor and what it was allowed.
     */
    @Synchronized
    fun stop() {
        // Ktor's stop gives in-flight calls a 500 ms grace period and a 2000 ms hard timeout; when
        // nothing runs, only the state is reset.
        server?.stop(500, 2000)
        server = null
        fileShareState.setHttpServerRunning(false)
        mutate { fileShareState.clearLinkShareRuntimeAuthorizations() }
    }

    /**
     * Takes stateLock, then applies block in one mutable snapshot, so concurrent requests change
     * state one at a time; the block's value is returned for callers such as the request-log
     * lookup.
     */
    private fun <T> mutate(block: () -> T): T = synchronized(stateLock) { Snapshot.withMutableSnapshot(block) }

    /**
     * The header wins; the query form serves plain download links, which a browser opens without
     * custom headers.
     */
    private fun ApplicationCall.visitorId(): String? =
        request.headers["X-Visitor-Id"] ?: request.queryParameters["id"]

    private fun ApplicationCall.hasAccessKey(): Boolean {
        val config = settingsState.fileShareAccessKeyConfig.value
        // With the key off every call passes; with it on, the header or else the key parameter
        // must equal the configured value exactly, and a missing key (null) never does.
        return !config.enabled || (request.headers["X-Access-Key"] ?: request.queryParameters["key"]) == config.value
    }

    /**
     * Searches pending, then authorized, then rejected visitors, so an id known in any of these
     * states counts as registered.
     */
    private fun findDevice(id: String): Device? =
        fileShareState.pendingLinkShareDevices.firstOrNull { it.id == id }
            ?: fileShareState.authorizedLinkShareDevices.keys.firstOrNull { it.id == id }
            ?: fileShareState.rejectedLinkShareDevices.firstOrNull { it.id == id }

    /**
     * The given entry that [path] is or lies below; null when it is outside what the visitor was
     * given, or behind a hidden entry while the hide flag is on.
     */
    private fun givenRoot(access: LinkShareAccess, path: String): File? {
        // canonicalFile resolves .. segments and symbolic links, so root/../other is judged by
        // where it really points.
        val target = File(path).canonicalFile
        // A given file matches only itself, and a given directory also matches everything below
        // it. startsWith compares whole path segments, so with /data/share given, /data/share/a
        // passes but /data/shared/a does not.
        val root = access.files.map { File(it.path).canonicalFile }
            .firstOrNull { target == it || (it.isDirectory && target.startsWith(it)) } ?: return null
        // Walks up from the target and stops before the root, so only entries below the given root
        // are tested; root/.cache/x is refused when toFileSimpleInfo marks .cache hidden.
        val hidden = access.allowHidden &&
            generateSequence(target) { it.parentFile }.takeWhile { it != root }.any { it.toFileSimpleInfo().isHidden }
        return root.takeUnless { hidden }
    }

    /**
     * A new file named [name] in [dir], or `name (n).ext` when that name is taken.
     */
    private fun createFreeFile(dir: File, name: String): File {
        // With no dot the whole name is the base and the extension is empty; archive.tar.gz splits
        // into archive.tar and .gz.
        val base = name.substringBeforeLast('.')
        val extension = name.removePrefix(base)
        // createNewFile creates only an absent file and returns false otherwise, so the first name
        // it wins is reserved; with report.pdf taken the result is report (1).pdf.
        return generateSequence(0) { it + 1 }
            .map { if (it == 0) File(dir, name) else File(dir, "$base ($it)$extension") }
            .first { it.createNewFile() }
    }

    /**
     * Runs [transfer] of [file] ([size] bytes) to or from the visitor [id], recorded in the share
     * history as sending, then completed or failed.
     */
    private suspend fun record(direction: ShareHistoryDirection, id: String, file: File, size: Long, transfer: suspend () -> File) {
        // For an unknown visitor, nothing is recorded and transfer is not run.
        val device = findDevice(id) ?: return
        val entry = historyStore.add(direction, device, listOf(file.path), size, FileShareStatus.SENDING)
        // The outcome is written before getOrThrow rethrows, so a failed transfer ends as ERROR
        // with its message.
        runCatching { transfer() }
            .onSuccess { historyStore.update(entry, FileShareStatus.COMPLETED) }
            .onFailure { historyStore.update(entry, FileShareStatus.ERROR, it.message) }
            .getOrThrow()
    }

    private suspend fun ApplicationCall.respondJson(json: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(json.toString(), ContentType.Application.Json, status)

    /**
     * The body is the status text, e.g. Forbidden for 403.
     */
    private suspend fun ApplicationCall.refuse(status: HttpStatusCode) = respondText(status.description, status = status)

    private fun Application.shareRoutes() {
        routing {
            get("/") { call.respondText(linkSharePage(), ContentType.Text.Html) }
            route("/api") {
                get("/device/info") {
                    // Answers 404 while deviceInfo is unset.
                    call.respondJson(deviceInfo?.invoke() ?: return@get call.refuse(HttpStatusCode.NotFound))
                }
                // Runs before every call under /api, including the device info route declared
                // above, which is why that URI skips the key check.
                intercept(ApplicationCallPipeline.Plugins) {
                    if (!call.hasAccessKey() && call.request.uri != "/api/device/info") {
                        call.refuse(HttpStatusCode.Unauthorized)
                        // finish stops the pipeline, so the handler never runs after the 401.
                        return@intercept finish()
                    }
                    // Only known visitors are logged; a missing or unknown id still reaches the
                    // handler, which decides.
                    val id = call.visitorId()?.takeIf { findDevice(it) != null } ?: return@intercept
                    // getOrPut runs under the lock so two requests cannot create two logs for one
                    // id; add runs on the returned log afterwards.
                    mutate { fileShareState.deviceRequestLog.getOrPut(id) { DeviceRequestLogUtils(id) } }
                        .add("${call.request.local.method.value} ${call.request.uri}")
                }
                post("/hello") {
                    // A known id gets its device back, so repeated hellos keep one code. Otherwise
                    // a pending visitor is named from the name parameter, then the User-Agent,
                    // then the remote host. nextInt(1_000_000) is zero-padded to six digits, e.g.
                    // 4821 becomes 004821.
                    val device = call.visitorId()?.let(::findDevice) ?: Device(
                        id = UUID.randomUUID().toString(),
                        name = call.request.queryParameters["name"] ?: call.request.userAgent() ?: call.request.origin.remoteHost,
                        address = call.request.origin.remoteHost,
                        code = "%06d".format(Random.nextInt(1_000_000)),
                    ).also { mutate { fileShareState.addPendingLinkShareDevice(it) } }
                    call.respondJson(buildJsonObject { put("id", device.id); put("code", device.code) })
                }
                get("/status") {
                    val id = call.visitorId()
                    // A 404 tells the page to register again.
                    val device = id?.let(::findDevice) ?: return@get call.refuse(HttpStatusCode.NotFound)
                    val access = fileShareState.getAuthorizedLinkShareDevice(id)
                    // Authorization is checked first, so an authorized visitor reports allowed
                    // even if it is also listed as rejected.
                    val state = when {
                        access != null -> "allowed"
                        fileShareState.rejectedLinkShareDevices.any { it.id == id } -> "rejected"
                        else -> "waiting"
                    }
                    // Granted upload wins over a pending request, which wins over a refusal; none
                    // means it was never asked.
                    val upload = when {
                        access?.allowUpload == true -> "allowed"
                        fileShareState.pendingLinkShareUploadDevices.any { it.id == id } -> "requested"
                        fileShareState.rejectedLinkShareUploadDevices.any { it.id == id } -> "rejected"
                        else -> "none"
                    }
                    call.respondJson(buildJsonObject { put("state", state); put("upload", upload); put("code", device.code) })
                }
                get("/files") {
                    val access = call.visitorId()?.let(fileShareState::getAuthorizedLinkShareDevice)
                        ?: return@get call.refuse(HttpStatusCode.Forbidden)
                    val path = call.request.queryParameters["path"]
                    // Without path, the listing is exactly the given entries; with path, the
                    // directory must lie inside one of them.
                    val entries = if (path == null) {
                        access.files
                    } else {
                        givenRoot(access, path) ?: return@get call.refuse(HttpStatusCode.Forbidden)
                        // listFiles gives null for a non-directory or unreadable path, which
                        // becomes an empty list. Directories come first, then names compare
                        // case-insensitively.
                        File(path).listFiles().orEmpty().map { it.toFileSimpleInfo() }
                            .filterNot { access.allowHidden && it.isHidden }
                            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
                    }
                    call.respondJson(buildJsonArray {
                        entries.forEach {
                            addJsonObject {
                                put("name", it.name); put("path", it.path); put("dir", it.isDirectory); put("size", it.size)
                            }
                        }
                    })
                }
                get("/download") {
                    val access = call.visitorId()?.let(fileShareState::getAuthorizedLinkShareDevice)
                        ?: return@get call.refuse(HttpStatusCode.Forbidden)
                    val path = call.request.queryParameters["path"].orEmpty()
                    givenRoot(access, path) ?: return@get call.refuse(HttpStatusCode.Forbidden)
                    val file = File(path)
                    // A directory passes givenRoot but only regular files are sent.
                    if (!file.isFile) return@get call.refuse(HttpStatusCode.NotFound)
                    // attachment makes the browser save the file under its own name instead of
                    // showing it.
                    call.response.header(
                        HttpHeaders.ContentDisposition,
                        ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, file.name).toString(),
                    )
                    // The entry completes once respondFile returns; visitorId is non-null because
                    // access was found from it.
                    record(ShareHistoryDirection.OUTGOING, call.visitorId()!!, file, file.length()) { file.also { call.respondFile(it) } }
                }
                post("/upload/request") {
                    val id = call.visitorId()
                    if (id?.let(fileShareState::getAuthorizedLinkShareDevice) == null) {
                        return@post call.refuse(HttpStatusCode.Forbidden)
                    }
                    // The request waits in the share state for the host, and status then reports
                    // requested.
                    mutate { fileShareState.requestLinkShareUpload(id) }
                    call.respondJson(buildJsonObject { put("upload", "requested") })
                }
                post("/upload") {
                    val access = call.visitorId()?.let(fileShareState::getAuthorizedLinkShareDevice)
                    if (access?.allowUpload != true) return@post call.refuse(HttpStatusCode.Forbidden)
                    // Only the last path segment is kept, so ../../x.txt saves as x.txt in the
                    // save folder.
                    val name = File(call.request.queryParameters["name"].orEmpty()).name
                    if (name.isEmpty()) return@post call.refuse(HttpStatusCode.BadRequest)
                    val body = call.receiveChannel()
                    val dir = File(fileShareState.settings.saveFileLocation).apply { mkdirs() }
                    // Reserving the name touches the file system, so it runs on the IO dispatcher.
                    val saved = withContext(Dispatchers.IO) { createFreeFile(dir, name) }
                    // The recorded size is the declared Content-Length, or 0 when the client sent
                    // none.
                    record(ShareHistoryDirection.INCOMING, call.visitorId()!!, saved, call.request.contentLength() ?: 0) {
                        withContext(Dispatchers.IO) {
                            // Both streams are closed even when copying fails.
                            saved.also { file -> body.toInputStream().use { input -> file.outputStream().use { input.copyTo(it) } } }
                        }
                    }
                    // The returned name differs from the requested one when a collision added a
                    // number.
                    call.respondJson(buildJsonObject { put("name", saved.name) })
                }
            }
        }
    }
}
