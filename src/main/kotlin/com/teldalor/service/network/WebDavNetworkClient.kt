/*
 * Turns each storage operation into WebDAV HTTP requests against one network storage. Paths become
 * URLs through url, requests get their sign-in and custom headers from request, and send turns any
 * unexpected status into an IOException. list and stat both go through propfind, which parses the
 * multistatus XML into pairs of decoded href path and entry. Apart from the fixed HTTP client the
 * class keeps no state between calls, so calls need no particular order, and close releases
 * nothing.
 */
package com.teldalor.service.network

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.WebDavAuthType
import com.teldalor.data.main.network.WebDavDriveExtras
import org.w3c.dom.Element
import strings.AppStrings
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory

/**
 * The WebDAV client over the JDK's HTTP client. The storage's host is the base URL (http or
 * https; https when no scheme is typed); storage paths are below the base URL's path. Every
 * request signs in as [WebDavDriveExtras.authType] says and carries the custom headers.
 */
class WebDavNetworkClient(private val network: Network) : NetworkClient {
    /**
     * When the storage carries no WebDAV extras, a default WebDavDriveExtras() supplies the auth
     * type, token fields and custom headers.
     */
    private val extras = network.extras.webDav ?: WebDavDriveExtras()
    private val baseUrl = network.host.trim().let { if ("://" in it) it else "https://$it" }.trimEnd('/')
    private val http = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(30))
        .build()

    /** The URL of [path]: the base URL with each segment URL-encoded, a folder's ending in `/`. */
    private fun url(path: String, folder: Boolean = false): URI = URI.create(
        baseUrl + path.split('/').filter { it.isNotEmpty() }
            .joinToString("") { "/" + URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20") } +
            if (folder) "/" else "",
    )

    /**
     * Builds a request of any method with the sign-in header. The custom headers come afterwards
     * through setHeader, so a custom header with the same name, for example Authorization,
     * replaces the sign-in value rather than adding a second one.
     */
    private fun request(method: String, uri: URI, body: HttpRequest.BodyPublisher = HttpRequest.BodyPublishers.noBody()) =
        HttpRequest.newBuilder(uri).method(method, body).apply {
            when (extras.authType) {
                WebDavAuthType.BASIC -> header(
                    "Authorization",
                    "Basic " + Base64.getEncoder().encodeToString("${network.username}:${network.password}".toByteArray()),
                )
                // The header value is the prefix joined directly to the token, so any separating
                // space, as after "Bearer", must be part of the prefix.
                WebDavAuthType.TOKEN -> header(extras.tokenHeaderName, extras.tokenPrefix + extras.tokenValue)
            }
            extras.customHeaders.forEach { (name, value) -> setHeader(name, value) }
        }

    /** Sends [request]; a status outside 2xx (other than one in [allowed]) fails. */
    private fun <T> send(
        request: HttpRequest.Builder,
        handler: HttpResponse.BodyHandler<T>,
        allowed: Set<Int> = emptySet(),
    ): HttpResponse<T> {
        // The request is built here so the error message can report its method and URL path.
        val built = request.build()
        val response = http.send(built, handler)
        val status = response.statusCode()
        // A streamed body is closed on failure so the connection is released; with a discarding
        // handler the body is not an InputStream, the cast gives null and nothing is closed.
        if (status !in 200..299 && status !in allowed) {
            (response.body() as? InputStream)?.close()
            // The message carries the method, the decoded URL path and the status code.
            throw IOException(AppStrings.ui_webdav_request_failed_arg0_arg1_arg2.format(built.method(), built.uri().path, status))
        }
        return response
    }

    /**
     * Runs PROPFIND on [path] with [depth]; the entries as pairs of the decoded URL path and the
     * entry, or null when nothing is at [path].
     */
    private fun propfind(path: String, depth: Int, folder: Boolean): List<Pair<String, FileSimpleInfo>>? {
        // Requests only the three properties parsed below: resource type, content length and
        // last-modified time.
        val body = """<?xml version="1.0" encoding="utf-8"?><D:propfind xmlns:D="DAV:"><D:prop>""" +
            "<D:resourcetype/><D:getcontentlength/><D:getlastmodified/></D:prop></D:propfind>"
        val response = send(
            request("PROPFIND", url(path, folder), HttpRequest.BodyPublishers.ofString(body))
                .header("Depth", depth.toString())
                .header("Content-Type", "application/xml; charset=utf-8"),
            HttpResponse.BodyHandlers.ofInputStream(),
            allowed = setOf(404),
        )
        // Only PROPFIND lets 404 through send, and it maps to null, so stat reports absence and
        // list returns an empty list.
        if (response.statusCode() == 404) return null.also { response.body().close() }
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // With this feature on, the parser rejects any response that contains a DOCTYPE
            // declaration, so no entities from the server's XML are expanded.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        val document = response.body().use { factory.newDocumentBuilder().parse(it) }
        val responses = document.getElementsByTagNameNS(DAV, "response")
        return (0 until responses.length).map { index ->
            val element = responses.item(index) as Element
            val href = element.text("href").trim()
            // An href can be a full URL or a bare path, and rawPath takes the path part of either.
            // It falls back to the raw href when URI cannot parse it, then is decoded and stripped
            // of its trailing slash; for example "/dav/My%20Docs/" becomes "/dav/My Docs".
            val hrefPath = decode(runCatching { URI(href).rawPath }.getOrNull() ?: href).trimEnd('/')
            val name = hrefPath.substringAfterLast('/')
            // The entry's path is built from the requested path and the href's last segment
            // through childPath, so it stays a storage path and not a URL path.
            hrefPath to network.fileInfo(
                childPath(path, name),
                element.getElementsByTagNameNS(DAV, "collection").length > 0,
                element.text("getcontentlength").trim().toLongOrNull() ?: 0,
                runCatching {
                    // Dates must be in RFC 1123 form; a missing date or any other format gives 0.
                    ZonedDateTime.parse(element.text("getlastmodified").trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant().toEpochMilli()
                }.getOrDefault(0),
            )
        }
    }

    override fun list(path: String): List<FileSimpleInfo> {
        val self = url(path, folder = true).path.trimEnd('/')
        return propfind(path, 1, folder = true).orEmpty().filter { it.first != self }.map { it.second }
    }

    /**
     * Depth 0 returns only the target. fileInfo is called again with the caller's path so the
     * result carries the path exactly as it was asked for.
     */
    override fun stat(path: String): FileSimpleInfo? =
        propfind(path, 0, folder = false)?.firstOrNull()?.second?.let { network.fileInfo(path, it.isDirectory, it.size, it.updatedDate) }

    override fun createFolder(path: String) {
        send(request("MKCOL", url(path)), HttpResponse.BodyHandlers.discarding())
    }

    override fun rename(from: String, to: String) {
        // Destination must be the full absolute URL of the new location, which url(to) provides.
        send(request("MOVE", url(from)).header("Destination", url(to).toString()), HttpResponse.BodyHandlers.discarding())
    }

    override fun delete(path: String) {
        send(request("DELETE", url(path)), HttpResponse.BodyHandlers.discarding())
    }

    override fun download(path: String, output: OutputStream) {
        // The body stream is closed by use once it has been copied into output.
        send(request("GET", url(path)), HttpResponse.BodyHandlers.ofInputStream()).body().use { it.copyTo(output) }
    }

    override fun upload(path: String, input: InputStream) {
        // The input is sent as the body without a known length.
        send(request("PUT", url(path), HttpRequest.BodyPublishers.ofInputStream { input }), HttpResponse.BodyHandlers.discarding())
    }

    override fun close() = Unit

    /**
     * Returns the text of the first descendant in the DAV: namespace with this local name, or an
     * empty string when there is none.
     */
    private fun Element.text(localName: String): String =
        getElementsByTagNameNS(DAV, localName).item(0)?.textContent.orEmpty()

    /** Percent-decodes a URL path; `+` stays itself. */
    private fun decode(path: String): String = URLDecoder.decode(path.replace("+", "%2B"), Charsets.UTF_8)

    private companion object {
        const val DAV = "DAV:"
    }
}
