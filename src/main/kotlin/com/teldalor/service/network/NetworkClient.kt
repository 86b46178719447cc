package com.teldalor.service.network

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/**
 * One open connection to a network storage. Paths are the storage's own, from its root ("/").
 * Entries come back with [com.teldalor.data.file.FileProtocol.Network] and the storage's
 * protocol id. Calls block; [Network] runs them one at a time off the main thread.
 */
interface NetworkClient : Closeable {
    fun list(path: String): List<FileSimpleInfo>

    /** The entry at [path], or null when nothing is there. */
    fun stat(path: String): FileSimpleInfo?

    fun createFolder(path: String)

    fun rename(from: String, to: String)

    /** Deletes the file at [path], or the folder with everything in it. */
    fun delete(path: String)

    /** Writes the file's bytes to [output]. */
    fun download(path: String, output: OutputStream)

    /** Creates or replaces the file at [path] with [input]'s bytes. */
    fun upload(path: String, input: InputStream)
}

/**
 * Opens the client of a storage's protocol.
 */
object NetworkClients {
    fun open(network: Network): NetworkClient = when (network.protocol) {
        "SMB" -> SmbNetworkClient(network)
        "WebDav" -> WebDavNetworkClient(network)
        "FTP" -> FtpNetworkClient(network)
        "SFTP" -> SftpNetworkClient(network)
        "HttpDirectory" -> HttpDirectoryNetworkClient(network)
        "LinkShare" -> LinkShareNetworkClient(network)
        "NFS" -> NfsNetworkClient(network)
        "S3" -> S3NetworkClient(network)
        else -> throw UnsupportedOperationException("Unsupported protocol: ${network.protocol}")
    }
}

/**
 * The listing entry of [path] on this storage.
 */
fun Network.fileInfo(path: String, isDirectory: Boolean, size: Long = 0, updatedDate: Long = 0): FileSimpleInfo {
    val name = path.trimEnd('/').substringAfterLast('/').ifEmpty { path }
    return FileSimpleInfo(
        name = name,
        path = path,
        isDirectory = isDirectory,
        isHidden = name.startsWith("."),
        size = if (isDirectory) 0 else size,
        updatedDate = updatedDate,
        mineType = if (isDirectory) "" else FileSimpleInfo.extensionOf(name),
        protocol = com.teldalor.data.file.FileProtocol.Network,
        protocolId = protocolId,
    )
}

/**
 * [name] inside the folder [parent], with `/` between.
 */
fun childPath(parent: String, name: String): String = parent.trimEnd('/') + "/" + name
