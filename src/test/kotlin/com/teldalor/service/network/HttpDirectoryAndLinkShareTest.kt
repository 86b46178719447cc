/*
 * Tests two HTTP-based storages end to end over loopback. The first test aims a `Network` of
 * protocol HttpDirectory at an in-process `HttpServer`, which renders folder index pages behind
 * basic auth. It checks listing, size, download, a refused upload and a refused wrong password.
 * The second test starts the app's own link-share server from `FileShareState` with an access key.
 * A `NetworkShare` client needs the host's approval twice, once to list and again to upload, so
 * the test polls the host's pending-device lists and approves each request before awaiting the
 * result. Each test stops its server in `finally`.
 */
package com.teldalor.service.network

import com.russhwolf.settings.Settings
import com.sun.net.httpserver.BasicAuthenticator
import com.sun.net.httpserver.HttpServer
import com.teldalor.FreshAppData
import com.teldalor.data.StatusEnum
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkShare
import com.teldalor.service.http.FileShareAccessKeyConfig
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import com.teldalor.ui.state.settings.SettingsState
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HttpDirectoryAndLinkShareTest {
    @get:Rule
    val app = FreshAppData()

    /**
     * `TemporaryFolder` gives each test a fresh folder, deleted after the test, for the served
     * files and the received uploads.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /** Serves [root] with index pages as a plain web server does, behind basic auth alice/secret. */
    private fun serveIndex(root: File): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // One handler serves every path. The decoded request path is resolved under `root`, so
        // "/docs/a b.txt" reads `root/docs/a b.txt`.
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val file = File(root, path)
            when {
                // A folder asked for without a trailing slash gets a 301 to "path/", as plain web
                // servers do. The -1 length means no body is sent.
                file.isDirectory && !path.endsWith("/") -> exchange.responseHeaders.add("Location", "$path/").let { exchange.sendResponseHeaders(301, -1) }
                file.isDirectory -> {
                    // Each entry becomes a link, and folders get a trailing slash. That slash is
                    // the only sign in the page that an entry is a folder, which the `"docs" to
                    // true` check below depends on.
                    val links = file.listFiles()!!.joinToString("") { "<li><a href=\"${it.name}${if (it.isDirectory) "/" else ""}\">${it.name}</a></li>" }
                    // The "Parent" and "Home" links come before the list. The listing check at the
                    // first assertion expects only "docs", so a client has to leave these links
                    // out.
                    val page = "<html><body><a href=\"../\">Parent</a><a href=\"/\">Home</a><ul>$links</ul></body></html>".toByteArray()
                    exchange.sendResponseHeaders(200, page.size.toLong())
                    exchange.responseBody.use { it.write(page) }
                }
                file.isFile -> {
                    // A HEAD request gets its Content-Length header set by hand and a -1 length,
                    // so it carries the size but no body. A GET sends the exact file length and
                    // the bytes.
                    val isHead = exchange.requestMethod == "HEAD"
                    if (isHead) exchange.responseHeaders.add("Content-Length", file.length().toString())
                    exchange.sendResponseHeaders(200, if (isHead) -1 else file.length())
                    exchange.responseBody.use { if (!isHead) it.write(file.readBytes()) }
                }
                else -> exchange.sendResponseHeaders(404, -1)
            }
            // Closing here ends every exchange, including the 301 and 404 ones that never opened
            // the body stream.
            exchange.close()
        }.authenticator = object : BasicAuthenticator("index") {
            // Any pair other than alice/secret is answered with 401 before the handler runs. The
            // wrong-password check at the end of the test relies on this.
            override fun checkCredentials(user: String, password: String) = user == "alice" && password == "secret"
        }
        // Port 0 lets the system pick a free port. The test reads it back from
        // `server.address.port`.
        start()
    }

    @Test
    fun httpDirectoryListsAndDownloadsFromIndexPagesRefusesAWrongPasswordAndWrites() = runBlocking {
        val root = temp.newFolder("site").apply { File(this, "docs").mkdir(); File(this, "docs/a b.txt").writeText("hello") }
        val server = serveIndex(root)
        try {
            val network = Network(protocol = "HttpDirectory", host = "http://127.0.0.1:${server.address.port}", username = "alice", password = "secret")
            assertEquals(listOf("docs" to true), network.testConnection("/").getOrThrow().map { it.name to it.isDirectory })
            assertEquals(listOf("a b.txt"), network.getList("/docs").getOrThrow().map { it.name })
            // "hello" is 5 bytes, so the size reported for the file must be 5.
            assertEquals(5, network.getFile("/docs/a b.txt").getOrThrow()?.size)
            val read = ByteArrayOutputStream().also { network.download("/docs/a b.txt", it).getOrThrow() }
            assertEquals("hello", read.toString())
            // Uploads fail with exactly the read-only message string, so nothing is ever written
            // to the served folder.
            assertEquals(AppStrings.storage_http_directory_read_only, network.upload("/x.txt", "x".byteInputStream()).exceptionOrNull()?.message)
            // Only the password differs in the copy, so a failure here comes from the 401 alone.
            assertTrue(network.copy(password = "wrong").testConnection("/").isFailure)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun linkShareStorageRefusesAWrongKeyThenListsDownloadsAndUploadsOnceTheHostAllows() = runBlocking {
        val koin = KoinPlatform.getKoin()
        val host = koin.get<FileShareState>()
        // Turns on the access key "k3y". The link below carries it in its `password` query
        // parameter.
        koin.get<SettingsState>().setFileShareAccessKeyConfig(FileShareAccessKeyConfig(true, "k3y"))
        val saveTo = File(temp.root, "incoming")
        // Uploads received by the host are saved into `saveTo`, which stays empty until the upload
        // at the end.
        koin.get<Settings>().putString(FileShareState.SAVE_FILE_LOCATION, saveTo.path)
        val shared = temp.newFolder("shared").apply { File(this, "report.bin").writeBytes(byteArrayOf(1, 2, 3)) }
        // Only this folder is shared, so the share's root lists just "shared".
        host.files.add(shared.toFileSimpleInfo())
        val port = ServerSocket(0).use { it.localPort }
        host.httpServer.start(port)
        try {
            val link = "http://127.0.0.1:$port/?password=k3y"
            // `sharedPassword` is "wrong" while the link's query holds the right key, and the host
            // refuses. The value that reaches the check is therefore the field's, not the query's.
            val wrong = NetworkShare(name = "s", sharedUrl = link, sharedPassword = "wrong")
            assertEquals(AppStrings.storage_link_share_access_key_refused, wrong.testConnection("/").exceptionOrNull()?.message)

            val network = NetworkShare(name = "s", sharedUrl = link)
            // `async` is used because the listing waits for the host's approval. Under
            // `runBlocking` it starts running when the loop below first suspends in `delay`.
            val listing = async { network.testConnection("/") }
            // Polls every 50 ms, for at most 10 s, until the listing request shows up as a pending
            // device.
            withTimeout(10_000) { while (host.pendingLinkShareDevices.isEmpty()) delay(50) }
            host.approveLinkShareDevice(host.pendingLinkShareDevices.single().id)
            assertEquals(listOf("shared"), listing.await().getOrThrow().map { it.name })
            // Paths inside the share are the host's own absolute paths, hence `shared.path`.
            val file = network.getList(shared.path).getOrThrow().single()
            val read = ByteArrayOutputStream().also { network.download(file.path, it).getOrThrow() }
            assertContentEquals(byteArrayOf(1, 2, 3), read.toByteArray())

            // A paste onto the storage's desk: a copy task, through a part file placed under its name.
            koin.get<NetworkState>().addNetwork(network, false)
            // Pointing the desk at this network makes `transferFiles` write to it.
            val fileState = koin.get<FileState>().apply { updateDesk(FileProtocol.Network, network) }
            val note = File(temp.root, "note.txt").apply { writeText("up") }
            val task = fileState.transferFiles(listOf(note.toFileSimpleInfo()), "/", TaskType.Copy).single()
            // Uploading needs its own approval, separate from the listing approval given above.
            withTimeout(10_000) { while (host.pendingLinkShareUploadDevices.isEmpty()) delay(50) }
            host.approveLinkShareUploadDevice(host.pendingLinkShareUploadDevices.single().id)
            withTimeout(10_000) { while (koin.get<TaskState>().getTask(task.key)?.status != StatusEnum.SUCCESS) delay(50) }
            // Only "note.txt" may remain in `saveTo`, so the part file must already be gone once
            // the task reports `SUCCESS`.
            assertEquals(listOf("note.txt"), saveTo.list()!!.toList())
            assertEquals("up", File(saveTo, "note.txt").readText())
        } finally {
            host.httpServer.stop()
        }
    }
}
