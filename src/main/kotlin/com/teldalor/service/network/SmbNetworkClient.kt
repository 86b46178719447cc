/*
 * Turns a typed SMB address into host, port and share, then opens one connection, signs in and
 * connects to that disk share; every storage call after that goes through the one share, with
 * storage paths turned into backslash paths relative to it. The constructor must go in order:
 * connect, authenticate, connect the share, since each step needs the one before it. If any step
 * fails, the client is closed and the error is rethrown. close takes the pieces down in reverse
 * order.
 */
package com.teldalor.service.network

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.mserref.NtStatus
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
import java.io.InputStream
import java.io.OutputStream
import java.util.EnumSet

/**
 * Where an SMB storage is: [host] and [port] of the server and the [share] on it.
 */
data class SmbAddress(val host: String, val port: Int, val share: String)

/**
 * Reads the address a user types for an SMB storage: `host`, `host:port`, `[v6]:port`,
 * `\\host\share` or `smb://host[:port]/share`. The share in [shareField] wins over one in the
 * address; the port is 445 unless given.
 */
fun smbAddressOf(address: String, shareField: String = "", defaultPort: Int = 445): SmbAddress {
    val rest = address.trim().replaceFirst(Regex("^smb://", RegexOption.IGNORE_CASE), "").replace('\\', '/').trimStart('/')
    val authority = rest.substringBefore('/')
    val shareInAddress = rest.substringAfter('/', "").substringBefore('/')
    val (host, port) = when {
        // Bracketed IPv6 literal: `[fe80::1]:4455` gives host `fe80::1` and port 4455; with no
        // `]:` the port is null and the default applies.
        authority.startsWith("[") ->
            authority.substringBefore(']').removePrefix("[") to authority.substringAfter("]:", "").toIntOrNull()
        // Exactly one colon means `host:port`. An unbracketed IPv6 address has several colons, so
        // it falls to the else branch and stays whole as the host. A non-numeric port gives null,
        // so the default is used.
        authority.count { it == ':' } == 1 -> authority.substringBefore(':') to authority.substringAfter(':').toIntOrNull()
        else -> authority to null
    }
    /**
     * A blank share field falls back to the share found in the address; this may be empty when the
     * address names none.
     */
    return SmbAddress(host, port ?: defaultPort, shareField.trim().ifEmpty { shareInAddress })
}

/**
 * The SMB 2/3 client: one signed-in session on the storage's share. Storage paths `/a/b` are the
 * share's `a\b`.
 */
class SmbNetworkClient(private val network: Network) : NetworkClient {
    private val client = SMBClient()
    private val connection: Connection
    private val session: Session
    private val share: DiskShare

    init {
        val smb = network.extras.smb
        val address = smbAddressOf(network.host, smb?.share.orEmpty())
        try {
            connection = client.connect(address.host, address.port)
            session = connection.authenticate(
                AuthenticationContext(network.username, network.password.toCharArray(), smb?.domain?.ifBlank { null }),
            )
            share = session.connectShare(address.share) as DiskShare
        } catch (e: Exception) {
            client.close()
            throw e
        }
    }

    /**
     * `/a/b/` becomes `a\b`, and the root `/` becomes the empty string, which is the share's root.
     */
    private fun smbPath(path: String): String = path.trim('/').replace('/', '\\')

    override fun list(path: String): List<FileSimpleInfo> =
        share.list(smbPath(path)).filter { it.fileName != "." && it.fileName != ".." }.map {
            network.fileInfo(
                childPath(path, it.fileName),
                it.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value != 0L,
                it.endOfFile,
                it.lastWriteTime.toEpochMillis(),
            )
        }

    override fun stat(path: String): FileSimpleInfo? {
        val info = try {
            share.getFileInformation(smbPath(path))
        } catch (e: SMBApiException) {
            // Only the two not-found statuses mean the entry is absent; every other failure
            // propagates to the caller.
            if (e.status == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND || e.status == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND) return null
            throw e
        }
        return network.fileInfo(
            path,
            info.standardInformation.isDirectory,
            info.standardInformation.endOfFile,
            info.basicInformation.lastWriteTime.toEpochMillis(),
        )
    }

    override fun createFolder(path: String) = share.mkdir(smbPath(path))

    override fun rename(from: String, to: String) {
        // SMB renames an open handle, and renaming needs DELETE access. FILE_OPEN makes this fail
        // when `from` does not exist rather than creating it.
        share.open(
            smbPath(from), EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_READ), null,
            SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null,
        ).use { it.rename(smbPath(to)) }
    }

    override fun delete(path: String) {
        // The `true` flag makes rmdir remove the folder's contents recursively.
        if (share.folderExists(smbPath(path))) share.rmdir(smbPath(path), true) else share.rm(smbPath(path))
    }

    override fun download(path: String, output: OutputStream) {
        share.openFile(
            smbPath(path), EnumSet.of(AccessMask.GENERIC_READ), null,
            SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null,
        ).use { file -> file.inputStream.use { it.copyTo(output) } }
    }

    override fun upload(path: String, input: InputStream) {
        // FILE_OVERWRITE_IF creates a missing file or truncates an existing one, which gives the
        // create-or-replace behaviour the upload contract asks for.
        share.openFile(
            smbPath(path), EnumSet.of(AccessMask.GENERIC_WRITE), null,
            SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null,
        ).use { file -> file.outputStream.use { input.copyTo(it) } }
    }

    override fun close() {
        // Failures closing the share and the session are swallowed so that client.close still
        // runs.
        runCatching { share.close() }
        runCatching { session.close() }
        client.close()
    }
}
