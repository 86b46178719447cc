/*
 * Serves folder listings and file reads from a web server through one HTTP/1.1 client. Every call
 * goes through url, which turns a storage path into an encoded URI under the base URL, and send,
 * which adds basic auth. ok then turns any status outside 2xx into an IOException. list scrapes
 * the anchors of the index page, stat asks with HEAD and reads size and date from the headers, and
 * download streams a GET body. Every write throws before any request is made.
 */
package com.teldalor.service.network

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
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

/**
 * A read-only storage over a web server's directory index pages. The storage's host is the base
 * URL (https when no scheme is typed); a folder is listed from the links of its index page that
 * lead one step below it, a file is read with GET and described by HEAD. A user name signs every
 * request in with basic auth. Writes fail.
 */
class HttpDirectoryNetworkClient(private val network: Network) : NetworkClient {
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

    private fun <T> send(method: String, uri: URI, handler: HttpResponse.BodyHandler<T>): HttpResponse<T> {
        val request = HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.noBody()).apply {
            if (network.username.isNotEmpty()) {
                // The user name and password are joined as user:password and Base64-encoded; with
                // an empty user name no header is sent, even if a password is set.
                header("Authorization", "Basic " + Base64.getEncoder().encodeToString("${network.username}:${network.password}".toByteArray()))
            }
        }.build()
        return http.send(request, handler)
    }

    /** Fails with the request and its status unless [response] is 2xx. */
    private fun <T> HttpResponse<T>.ok(): HttpResponse<T> {
        // An InputStream body is closed before throwing, so the unread response does not hold its
        // connection; string and discarded bodies need nothing.
        if (statusCode() !in 200..299) {
            (body() as? InputStream)?.close()
            throw IOException(AppStrings.storage_http_request_failed_arg0_arg1_arg2.format(request().method(), request().uri().path, statusCode()))
        }
        return this
    }

    override fun list(path: String): List<FileSimpleInfo> {
        // The folder URL ends in / so relative links resolve inside it: for /pub, docs/ resolves
        // to /pub/docs/, while without the slash it would resolve beside pub.
        val folder = url(path, folder = true)
        val page = send("GET", folder, HttpResponse.BodyHandlers.ofString()).ok().body()
        // Index pages often link one entry twice, for example by icon and by name, so duplicates
        // are dropped by path.
        return HREF.findAll(page).mapNotNull { match ->
            val target = runCatching { folder.resolve(match.groupValues[1].substringBefore('#').substringBefore('?').replace(" ", "%20")).normalize() }.getOrNull()
            // Only links on the same authority whose raw path lies under the folder count; ../
            // normalizes above it and drops out, and a sort link like ?C=N is cut to nothing and
            // resolves to the folder itself, leaving an empty rest.
            val rest = target?.rawPath?.takeIf { target.authority == folder.authority && it.startsWith(folder.rawPath) }
                ?.removePrefix(folder.rawPath)
            val isDirectory = rest?.endsWith('/') == true
            // A rest that still holds a / lies more than one step down and is skipped; + is
            // escaped first so URLDecoder keeps a literal plus rather than a space.
            val name = rest?.removeSuffix("/")?.takeIf { it.isNotEmpty() && it != ".." && '/' !in it }
                ?.let { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) } ?: return@mapNotNull null
            network.fileInfo(childPath(path, name), isDirectory)
        }.distinctBy { it.path }.toList()
    }

    override fun stat(path: String): FileSimpleInfo? {
        if (path.trim('/').isEmpty()) return network.fileInfo("/", isDirectory = true)
        val response = send("HEAD", url(path), HttpResponse.BodyHandlers.discarding())
        val headers = response.headers()
        // Any status other than 404 or a folder redirect reaches ok after the entry is built, so a
        // 403 or 500 throws instead of returning a file.
        return when {
            response.statusCode() == 404 -> null
            // Java's HttpClient does not follow redirects by default, so a server that redirects
            // /docs to /docs/ shows up here as a folder.
            response.statusCode() in 300..399 && headers.firstValue("Location").orElse("").endsWith("/") ->
                network.fileInfo(path, isDirectory = true)
            else -> network.fileInfo(
                path,
                isDirectory = false,
                size = headers.firstValueAsLong("Content-Length").orElse(0),
                updatedDate = headers.firstValue("Last-Modified").map {
                    // A Last-Modified header that cannot be parsed gives 0, the same as a missing
                    // one.
                    runCatching { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrDefault(0)
                }.orElse(0),
            ).also { response.ok() }
        }
    }

    override fun download(path: String, output: OutputStream) {
        send("GET", url(path), HttpResponse.BodyHandlers.ofInputStream()).ok().body().use { it.copyTo(output) }
    }

    /**
     * Returning Nothing lets each write override below keep its declared type while always
     * throwing.
     */
    private fun readOnly(): Nothing = throw IOException(AppStrings.storage_http_directory_read_only)

    override fun createFolder(path: String) = readOnly()

    override fun rename(from: String, to: String) = readOnly()

    override fun delete(path: String) = readOnly()

    override fun upload(path: String, input: InputStream) = readOnly()

    override fun close() {}

    private companion object {
        /**
         * Takes the first href of each anchor tag, in either kind of quote and any letter case;
         * the value is used as written.
         */
        val HREF = Regex("""<a\s[^>]*?href\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
    }
}
