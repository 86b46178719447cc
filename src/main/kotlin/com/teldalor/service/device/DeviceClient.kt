package com.teldalor.service.device

import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.device.Device
import com.teldalor.data.main.network.Network
import com.teldalor.service.http.tls.TrustedDeviceCertificateStore
import com.teldalor.service.network.NetworkClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

/** A device server's answer other than 2xx; [message] is its text. */
class DeviceHttpException(val status: Int, message: String) : IOException(message)

/**
 * Calls of one peer's device server at [host]:[httpsPort], its certificate checked against the pin
 * of [deviceId] in [trustStore]; [seenFingerprint] holds the fingerprint of the last handshake.
 */
class DeviceHttp(
    val host: String,
    val httpsPort: Int,
    val deviceId: String,
    private val trustStore: TrustedDeviceCertificateStore,
    var token: String? = null,
) {
    @Volatile
    var seenFingerprint: String? = null
        private set

    private val context by lazy { trustStore.clientContext(deviceId) { seenFingerprint = it } }

    /**
     * Opens `/api/device/[route]` with [query], sends [body] when given and returns the connection
     * once its status is 2xx.
     */
    fun open(method: String, route: String, query: Map<String, String> = emptyMap(), body: ((OutputStream) -> Unit)? = null): HttpURLConnection {
        val queryText = query.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
        val hostPart = if (host.contains(':')) "[$host]" else host
        val url = URI("https://$hostPart:$httpsPort/api/device/$route${if (queryText.isEmpty()) "" else "?$queryText"}").toURL()
        val connection = (url.openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = context.socketFactory
            setHostnameVerifier { _, _ -> true }
            connectTimeout = 3000
            readTimeout = 30_000
            requestMethod = method
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        if (body != null) {
            connection.doOutput = true
            connection.setChunkedStreamingMode(64 * 1024)
            connection.outputStream.use(body)
        }
        val status = connection.responseCode
        if (status !in 200..299) {
            val text = connection.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
            throw DeviceHttpException(status, "$status ${text.ifBlank { connection.responseMessage.orEmpty() }}")
        }
        return connection
    }

    fun json(method: String, route: String, query: Map<String, String> = emptyMap(), body: String? = null) =
        Json.parseToJsonElement(open(method, route, query, body?.let { text -> { it.write(text.toByteArray()) } })
            .inputStream.use { it.readBytes().decodeToString() })
}

/**
 * A paired peer's files as a [NetworkClient]: paths are the peer's own, "/" lists the folders its
 * role gives us. Entries come back with [FileProtocol.Device] and the peer's id.
 */
class DeviceNetworkClient(private val http: DeviceHttp) : NetworkClient {
    private fun JsonObject.toInfo() = FileSimpleInfo(
        name = getValue("name").jsonPrimitive.content,
        path = getValue("path").jsonPrimitive.content,
        isDirectory = getValue("dir").jsonPrimitive.boolean,
        isHidden = getValue("name").jsonPrimitive.content.startsWith("."),
        size = getValue("size").jsonPrimitive.long,
        updatedDate = getValue("updated").jsonPrimitive.long,
        protocol = FileProtocol.Device,
        protocolId = http.deviceId,
    )

    override fun list(path: String): List<FileSimpleInfo> =
        (http.json("GET", "files/list", mapOf("path" to path)) as JsonArray).map { it.jsonObject.toInfo() }

    override fun stat(path: String): FileSimpleInfo? = try {
        http.json("GET", "files/stat", mapOf("path" to path)).jsonObject.toInfo()
    } catch (e: DeviceHttpException) {
        if (e.status == 404) null else throw e
    }

    override fun createFolder(path: String) {
        http.open("POST", "files/mkdir", mapOf("path" to path)).inputStream.close()
    }

    override fun rename(from: String, to: String) {
        http.open("POST", "files/rename", mapOf("from" to from, "to" to to)).inputStream.close()
    }

    override fun delete(path: String) {
        http.open("POST", "files/delete", mapOf("path" to path)).inputStream.close()
    }

    override fun download(path: String, output: OutputStream) {
        http.open("GET", "files/download", mapOf("path" to path)).inputStream.use { it.copyTo(output) }
    }

    override fun upload(path: String, input: InputStream) {
        http.open("POST", "files/upload", mapOf("path" to path)) { input.copyTo(it) }.inputStream.close()
    }

    override fun close() = Unit
}

/**
 * A connected [device]'s files in the shape of a network storage, so the file screen and the task
 * engine reach it as they reach one; its files are named by the device's id. [open] gives the
 * device's client.
 */
class DeviceStorage(val device: Device, private val open: () -> NetworkClient) :
    Network(name = device.name, pathSeparator = device.pathSeparator) {
    override val protocolId: String get() = device.id

    override fun openClient(): NetworkClient = open()
}
