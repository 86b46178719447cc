/*
 * Tests FileShareState's link-share HTTP server over real loopback HTTP, using the JDK HttpClient.
 * Each test gets fresh app data and a server on a free port, started in @Before and stopped in
 * @After. A visitor registers with POST /api/hello and then sends the returned id in X-Visitor-Id.
 * The host side approves visitors, files, folders and uploads through FileShareState calls.
 * Status, listing, download and upload responses are then checked against what was granted, and
 * completed transfers are observed through ShareHistoryStore.
 */
package com.teldalor.service.http.server

import com.russhwolf.settings.Settings
import com.teldalor.FreshAppData
import com.teldalor.uncaughtDuring
import com.teldalor.data.file.ShareHistoryDirection
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.ui.state.file.FileShareStatus
import kotlinx.coroutines.runBlocking
import com.teldalor.service.http.FileShareAccessKeyConfig
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.settings.SettingsState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class HttpShareFileServerTest {
    @get:Rule
    val app = FreshAppData()

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var state: FileShareState
    private val client = HttpClient.newHttpClient()
    private var port = 0

    @Before
    fun startServer() {
        state = KoinPlatform.getKoin().get()
        // Binding port 0 lets the OS choose a free port; the socket is closed before the server
        // binds that port.
        port = ServerSocket(0).use { it.localPort }
        state.httpServer.start(port)
    }

    @After
    fun stopServer() = state.httpServer.stop()

    /**
     * Every request carries X-Visitor-Id, which is empty before registration. X-Access-Key is sent
     * only when key is given. The raw response comes back without any status check, so tests can
     * assert error codes.
     */
    private fun call(method: String, path: String, id: String = "", key: String? = null, body: ByteArray = ByteArray(0)) =
        client.send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).header("X-Visitor-Id", id)
                .apply { key?.let { header("X-Access-Key", it) } }
                .method(method, HttpRequest.BodyPublishers.ofByteArray(body)).build(),
            HttpResponse.BodyHandlers.ofByteArray(),
        )

    /**
     * A non-200 status fails here, before the body is parsed as JSON.
     */
    private fun json(method: String, path: String, id: String = ""): JsonElement =
        call(method, path, id).also { assertEquals(200, it.statusCode()) }.let { Json.parseToJsonElement(String(it.body())) }

    private fun register(): String = json("POST", "/api/hello").jsonObject.getValue("id").jsonPrimitive.content

    /**
     * The field defaults to "state" (for example "waiting" or "allowed"); the upload test reads
     * "upload" instead.
     */
    private fun status(id: String, field: String = "state") = json("GET", "/api/status", id).jsonObject.getValue(field).jsonPrimitive.content

    /**
     * The path is URL-encoded into ?path=. Without a path, the call lists the visitor's top-level
     * shared entries, and names come back in the server's order.
     */
    private fun names(id: String, path: String? = null) =
        json("GET", "/api/files" + (path?.let { "?path=" + URLEncoder.encode(it, "UTF-8") } ?: ""), id)
            .jsonArray.map { it.jsonObject.getValue("name").jsonPrimitive.content }

    /** Waits for [count] completed entries of [direction] in the share history. */
    private fun awaitHistory(direction: ShareHistoryDirection, count: Int) {
        // The history is written after the response is sent, so this polls instead of reading
        // once.
        val store = KoinPlatform.getKoin().get<ShareHistoryStore>()
        val deadline = System.currentTimeMillis() + 5_000
        // runBlocking bridges the suspending query into this plain blocking helper. It polls every
        // 20 ms until count COMPLETED entries exist, and check throws once 5 s have passed.
        while (runBlocking { store.query(direction, FileShareStatus.COMPLETED) }.size < count) {
            check(System.currentTimeMillis() < deadline) { "no $count $direction entries" }
            Thread.sleep(20)
        }
    }

    /**
     * Downloads are requested by absolute file path, URL-encoded into the query.
     */
    private fun download(id: String, file: File) = call("GET", "/api/download?path=" + URLEncoder.encode(file.path, "UTF-8"), id)

    @Test
    fun aTakenPortFailsTheStartAndEndsNothingElse() {
        // The @Before server is stopped first so the test starts from a stopped server.
        state.httpServer.stop()
        // The ServerSocket keeps its port bound for the whole block, so start on that port has to
        // fail.
        val uncaught = ServerSocket(0).use { taken ->
            uncaughtDuring {
                // The BindException reaches the caller. The list uncaughtDuring returns must stay
                // empty, so no other thread fails along the way.
                assertIs<java.net.BindException>(runCatching { state.httpServer.start(taken.localPort) }.exceptionOrNull())
                assertFalse(state.httpServer.isRunning())
            }
        }
        assertEquals(emptyList(), uncaught)
    }

    @Test
    fun visitorWaitsThenDownloadsWhatTheHostGaveAndStopForgetsIt() {
        // GET / serves the visitor page, identified by its title string.
        assertTrue(String(call("GET", "/").body()).contains(AppStrings.link_share_page_title))
        val id = register()
        assertEquals("waiting", status(id))
        val device = state.pendingLinkShareDevices.single()
        // Registering adds exactly one pending device with a 6-character code.
        assertEquals(6, device.code.length)

        val file = temp.newFile("report.bin").apply { writeBytes(byteArrayOf(1, 2, 3, 0, -1)) }
        // The file is added before approval, so approving the visitor grants access to it.
        state.files.add(file.toFileSimpleInfo())
        state.approveLinkShareDevice(id)
        assertEquals("allowed", status(id))
        assertEquals(listOf("report.bin"), names(id))
        assertContentEquals(file.readBytes(), download(id, file).body())
        // A file that exists on disk but was never shared is refused with 403.
        assertEquals(403, download(id, temp.newFile("other.txt")).statusCode())
        awaitHistory(ShareHistoryDirection.OUTGOING, 1)
        // deviceRequestLog keeps each visitor's requests as "METHOD path" strings.
        assertTrue(state.deviceRequestLog.getValue(id).getAllPaths().any { it.startsWith("GET /api/download") })

        state.httpServer.stop()
        // Stopping the server clears authorized visitors and sets isHttpServerRunning to false.
        assertTrue(state.authorizedLinkShareDevices.isEmpty() && !state.isHttpServerRunning.value)
    }

    @Test
    fun sharedFolderListsItsEntriesAndTheHideFlagLeavesHiddenOnesOut() {
        val folder = temp.newFolder("shared").apply {
            File(this, "a.txt").writeText("a")
            File(this, ".secret").writeText("s")
        }
        val id = register()
        val device = state.pendingLinkShareDevices.single()
        // With the first flag false, hidden entries are listed too; both names come back, with
        // ".secret" before "a.txt".
        state.authorizeLinkShareDevice(device, false, false, listOf(folder.toFileSimpleInfo()), notifyDevice = false)
        assertEquals(listOf(".secret", "a.txt"), names(id, folder.path))

        state.authorizeLinkShareDevice(device, true, false, listOf(folder.toFileSimpleInfo()), notifyDevice = false)
        // With the flag true, the dot-file is left out of the listing and, on the next line,
        // cannot be downloaded either.
        assertEquals(listOf("a.txt"), names(id, folder.path))
        assertEquals(403, download(id, File(folder, ".secret")).statusCode())
        // The shared folder's parent lies outside the grant, so listing it returns 403.
        assertEquals(403, call("GET", "/api/files?path=" + URLEncoder.encode(temp.root.path, "UTF-8"), id).statusCode())
    }

    @Test
    fun accessKeyIsAskedOfEveryApiCallWhileOn() {
        KoinPlatform.getKoin().get<SettingsState>().setFileShareAccessKeyConfig(FileShareAccessKeyConfig(true, "s3cret"))
        // While the key is on, a missing or wrong key gets 401. The key is accepted either as the
        // X-Access-Key header or as the ?key= query parameter.
        assertEquals(401, call("POST", "/api/hello").statusCode())
        assertEquals(401, call("POST", "/api/hello", key = "wrong").statusCode())
        assertEquals(200, call("POST", "/api/hello", key = "s3cret").statusCode())
        assertEquals(200, call("POST", "/api/hello?key=s3cret").statusCode())
    }

    @Test
    fun uploadWaitsForPermissionAndNeverOverwrites() {
        // The folder is not created beforehand; the upload itself has to produce it.
        val saveTo = File(temp.root, "incoming")
        KoinPlatform.getKoin().get<Settings>().putString(FileShareState.SAVE_FILE_LOCATION, saveTo.path)
        val id = register()
        state.approveLinkShareDevice(id)
        val upload = "/api/upload?name=note.txt"
        // Approval for browsing alone does not allow uploads.
        assertEquals(403, call("POST", upload, id, body = "x".toByteArray()).statusCode())

        // The visitor asks for upload rights, which puts it in pendingLinkShareUploadDevices until
        // the host approves.
        json("POST", "/api/upload/request", id)
        assertEquals("requested", status(id, "upload"))
        assertEquals(id, state.pendingLinkShareUploadDevices.single().id)
        state.approveLinkShareUploadDevice(id)
        assertEquals(200, call("POST", upload, id, body = "one".toByteArray()).statusCode())
        // A second upload with the same name is saved as "note (1).txt", and the first file keeps
        // its content.
        assertEquals(200, call("POST", upload, id, body = "two".toByteArray()).statusCode())
        assertEquals("one", File(saveTo, "note.txt").readText())
        assertEquals("two", File(saveTo, "note (1).txt").readText())
        // Both uploads are recorded as completed incoming entries.
        awaitHistory(ShareHistoryDirection.INCOMING, 2)
    }
}
