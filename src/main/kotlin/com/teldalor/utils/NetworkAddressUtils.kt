package com.teldalor.utils

import java.net.URI

/**
 * A `host[:port]` address of a network storage, its port filled with the protocol's default.
 */
data class NetworkAddress(val host: String, val port: Int) {
    /** `host:port`, an IPv6 host in brackets: what is stored as the storage's host. */
    val normalizedHost: String get() = "${bracketed(host)}:$port"
    val displayAddress: String get() = normalizedHost
    val hostLabel: String get() = host
}

/**
 * An SMB server address; [share] is the first path part of the address, null when it has none.
 */
data class SmbNetworkAddress(val host: String, val port: Int, val share: String?) {
    val normalizedHost: String get() = "${bracketed(host)}:$port"
    val displayAddress: String get() = "smb://$normalizedHost/${share.orEmpty()}"
    val hostLabel: String get() = host
}

/**
 * A WebDAV (or S3 endpoint) base URL: [normalizedBaseUrl] is stored, [displayAddress] shown.
 */
data class WebDavBaseUrl(val baseUrl: String, val normalizedBaseUrl: String, val displayAddress: String)

/**
 * A link to another TeldaLor's shared files: [baseUrl] to connect to, the [password] the link
 * carries (its `password` query value), if any.
 */
data class ShareNetworkLink(val baseUrl: String, val name: String, val password: String?, val hostLabel: String)

private fun bracketed(host: String) = if (host.contains(':')) "[$host]" else host

/**
 * Splits `host[:port]` (IPv6 as `[addr]:port` or bare) into host and port; null when the host is
 * blank, holds spaces or the port is not 1..65535.
 */
private fun splitHostPort(text: String, defaultPort: Int): NetworkAddress? {
    if (text.isBlank() || text.any { it.isWhitespace() }) return null
    val (host, portText) = when {
        text.startsWith("[") -> {
            val end = text.indexOf(']').takeIf { it > 1 } ?: return null
            text.substring(1, end) to text.substring(end + 1).removePrefix(":").ifEmpty { null }
        }
        text.count { it == ':' } > 1 -> text to null
        else -> text.substringBefore(':') to text.substringAfter(':', "").ifEmpty { null }
    }
    if (host.isBlank()) return null
    val port = if (portText == null) defaultPort else portText.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
    return NetworkAddress(host, port)
}

/**
 * Parses an FTP/SFTP server address, `host[:port]`, optionally written with a scheme
 * (`ftp://host:2121/`); the port defaults to [defaultPort].
 */
fun parseNetworkAddress(host: String, defaultPort: Int = 21): NetworkAddress? =
    splitHostPort(host.trim().substringAfter("://").substringBefore('/'), defaultPort)

/**
 * Parses an SMB address: `host[:port][/share]`, `smb://host[:port]/share` or `\\host\share`; the
 * port defaults to [defaultPort] (445).
 */
fun parseSmbAddress(host: String, defaultPort: Int = 445): SmbNetworkAddress? {
    val text = host.trim().replace('\\', '/').substringAfter("://").trimStart('/')
    val address = splitHostPort(text.substringBefore('/'), defaultPort) ?: return null
    val share = text.substringAfter('/', "").substringBefore('/').ifBlank { null }
    return SmbNetworkAddress(address.host, address.port, share)
}

/**
 * Parses a WebDAV base URL. Without a scheme it is taken as https; the port defaults to
 * [defaultPort] for https and 80 for http. Null for other schemes or a URL without host.
 */
fun parseWebDavBaseUrl(host: String, defaultPort: String = "443"): WebDavBaseUrl? {
    val text = host.trim()
    if (text.isEmpty()) return null
    val uri = runCatching { URI(if (text.contains("://")) text else "https://$text") }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()?.takeIf { it == "http" || it == "https" } ?: return null
    val server = uri.host?.takeIf { it.isNotBlank() } ?: return null
    val port = if (uri.port != -1) uri.port else if (scheme == "https") defaultPort.toIntOrNull() ?: 443 else 80
    val path = uri.rawPath.orEmpty().trimEnd('/')
    val hostPart = if (server.contains(':') && !server.startsWith("[")) "[$server]" else server
    val standardPort = (scheme == "https" && port == 443) || (scheme == "http" && port == 80)
    val normalized = "$scheme://$hostPart${if (standardPort) "" else ":$port"}$path"
    return WebDavBaseUrl(text, normalized, "$scheme://$hostPart:$port$path")
}

/**
 * Parses a share link of another TeldaLor (`http://host[:port]/...?password=...`); the port
 * defaults to [defaultPort] (1204).
 */
fun parseShareLink(host: String, defaultPort: Int = 1204): ShareNetworkLink? {
    val text = host.trim()
    if (text.isEmpty()) return null
    val uri = runCatching { URI(if (text.contains("://")) text else "http://$text") }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()?.takeIf { it == "http" || it == "https" } ?: return null
    val server = uri.host?.takeIf { it.isNotBlank() } ?: return null
    val port = if (uri.port != -1) uri.port else defaultPort
    val password = uri.rawQuery?.split('&')?.firstOrNull { it.startsWith("password=") }
        ?.substringAfter('=')?.let { java.net.URLDecoder.decode(it, Charsets.UTF_8) }
    return ShareNetworkLink("$scheme://$server:$port", server, password, server)
}
