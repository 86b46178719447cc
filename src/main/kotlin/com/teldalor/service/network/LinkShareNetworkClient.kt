package com.teldalor.service.network

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
import com.teldalor.service.operation.OperationEngine
import com.teldalor.utils.parseShareLink
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import strings.AppStrings
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * A storage that is another TeldaLor's link share (`NetworkShare`): opening it registers this app
 * as a visitor of the share server (`POST /api/hello`) and waits until the host allows it. Paths
 * below the root are the host's own, as its listing gives them; the root lists what it shares.
 * Uploading asks the host for upload permission first and lands in its save folder under the
 * file's name, so a task's part file goes there under its final name and its move into place is
 * already done. The access key is the storage's password, or the one in the link.
 */
class LinkShareNetworkClient(
    private val network: Network,
    private val waitMillis: Long = WAIT_MILLIS,
) : NetworkClient {
    private val link = parseShareLink(network.host) ?: throw IOException(AppStrings.ui_link_address_invalid)
    private val accessKey = network.password.ifBlank { link.password.orEmpty() }
    private val http = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(30))
        .build()
    private var visitorId: String? = null

    init {
        val name = URLEncoder.encode(network.username.ifBlank { AppStrings.app_name }, Charsets.UTF_8)
        visitorId = json("POST", "/api/hello?name=$name").jsonObject.getValue("id").jsonPrimitive.content
        awaitAllowed("state")
    }

    private fun <T> send(
        method: String,
        route: String,
        handler: HttpResponse.BodyHandler<T>,
        body: HttpRequest.BodyPublisher = HttpRequest.BodyPublishers.noBody(),
    ): HttpResponse<T> {
        val request = HttpRequest.newBuilder(URI.create(link.baseUrl + route)).method(method, body).apply {
            if (accessKey.isNotEmpty()) header("X-Access-Key", accessKey)
            visitorId?.let { header("X-Visitor-Id", it) }
        }.build()
        val response = http.send(request, handler)
        val status = response.statusCode()
        if (status !in 200..299) {
            (response.body() as? InputStream)?.close()
            if (status == 401) throw IOException(AppStrings.storage_link_share_access_key_refused)
            throw IOException(AppStrings.storage_http_request_failed_arg0_arg1_arg2.format(method, route.substringBefore('?'), status))
        }
        return response
    }

    private fun json(method: String, route: String): JsonElement =
        Json.parseToJsonElement(send(method, route, HttpResponse.BodyHandlers.ofString()).body())

    /**
     * Waits until the host's answer in the status [field] (`state` or `upload`) is `allowed`;
     * fails when it is `rejected` or no answer came in time.
     */
    private fun awaitAllowed(field: String) {
        val deadline = System.currentTimeMillis() + waitMillis
        while (true) {
            when (json("GET", "/api/status").jsonObject.getValue(field).jsonPrimitive.content) {
                "allowed" -> return
                "rejected" -> throw IOException(
                    if (field == "upload") AppStrings.ui_upload_rejected else AppStrings.storage_link_share_visit_rejected,
                )
            }
            if (System.currentTimeMillis() > deadline) throw IOException(AppStrings.storage_link_share_not_allowed_in_time)
            Thread.sleep(POLL_MILLIS)
        }
    }

    private fun query(path: String) = URLEncoder.encode(path, Charsets.UTF_8)

    override fun list(path: String): List<FileSimpleInfo> {
        val route = if (path.trim('/').isEmpty()) "/api/files" else "/api/files?path=${query(path)}"
        return json("GET", route).jsonArray.map {
            val entry = it.jsonObject
            network.fileInfo(
                entry.getValue("path").jsonPrimitive.content,
                entry.getValue("dir").jsonPrimitive.boolean,
                entry.getValue("size").jsonPrimitive.long,
            ).copy(name = entry.getValue("name").jsonPrimitive.content)
        }
    }

    override fun stat(path: String): FileSimpleInfo? {
        if (path.trim('/').isEmpty()) return network.fileInfo("/", isDirectory = true)
        return list("/").firstOrNull { it.path == path }
            ?: runCatching { list(path.trimEnd('/').substringBeforeLast('/')) }.getOrNull()?.firstOrNull { it.path == path }
    }

    override fun download(path: String, output: OutputStream) {
        send("GET", "/api/download?path=${query(path)}", HttpResponse.BodyHandlers.ofInputStream()).body().use { it.copyTo(output) }
    }

    override fun upload(path: String, input: InputStream) {
        if (json("GET", "/api/status").jsonObject.getValue("upload").jsonPrimitive.content != "allowed") {
            json("POST", "/api/upload/request")
            awaitAllowed("upload")
        }
        val name = query(path.trimEnd('/').substringAfterLast('/').removeSuffix(OperationEngine.PART_SUFFIX))
        send("POST", "/api/upload?name=$name", HttpResponse.BodyHandlers.discarding(), HttpRequest.BodyPublishers.ofInputStream { input })
    }

    private fun notShared(): Nothing = throw IOException(AppStrings.storage_link_share_only_lists_reads_and_uploads)

    override fun createFolder(path: String) = notShared()

    override fun rename(from: String, to: String) = if (from == to + OperationEngine.PART_SUFFIX) Unit else notShared()

    override fun delete(path: String) = notShared()

    override fun close() {}

    private companion object {
        const val WAIT_MILLIS = 5 * 60_000L
        const val POLL_MILLIS = 500L
    }
}
