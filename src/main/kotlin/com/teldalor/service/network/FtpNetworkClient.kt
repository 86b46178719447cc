package com.teldalor.service.network

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.FtpDriveExtras
import com.teldalor.data.main.network.Network
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.ftp.FTPSClient
import org.apache.commons.net.util.TrustManagerUtils
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * An FTP storage, or FTPS (explicit TLS) when [FtpDriveExtras.ftpsEnabled]: passive or active
 * data connections, path names in the storage's [FtpDriveExtras.pathEncoding], binary transfers.
 * A refused command throws with the server's reply.
 */
class FtpNetworkClient(private val network: Network) : NetworkClient {
    private val ftp: FTPClient

    init {
        val extras = network.extras.ftp ?: FtpDriveExtras()
        ftp = if (extras.ftpsEnabled) {
            // The server's certificate must chain to one that Java's trust store holds and name the host.
            FTPSClient(false).apply {
                trustManager = TrustManagerUtils.getDefaultTrustManager(null)
                isEndpointCheckingEnabled = true
            }
        } else {
            FTPClient()
        }
        ftp.controlEncoding = extras.pathEncoding.charset
        val (host, port) = network.hostAndPort(21)
        try {
            ftp.connect(host, port)
            check(FTPReply.isPositiveCompletion(ftp.replyCode))
            check(ftp.login(network.username, network.password))
            (ftp as? FTPSClient)?.run {
                execPBSZ(0)
                execPROT("P")
            }
            check(ftp.setFileType(FTP.BINARY_FILE_TYPE))
            if (extras.passiveMode) ftp.enterLocalPassiveMode() else ftp.enterLocalActiveMode()
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    override fun list(path: String): List<FileSimpleInfo> {
        val files = ftp.listFiles(path)
        check(FTPReply.isPositiveCompletion(ftp.replyCode))
        return files.filter { it.name != "." && it.name != ".." }.map {
            network.fileInfo(childPath(path, it.name), it.isDirectory, it.size, it.timestamp?.timeInMillis ?: 0)
        }
    }

    override fun stat(path: String): FileSimpleInfo? {
        val name = path.trimEnd('/').substringAfterLast('/')
        if (name.isEmpty()) return network.fileInfo("/", true)
        val parent = path.trimEnd('/').substringBeforeLast('/').ifEmpty { "/" }
        return ftp.listFiles(parent).firstOrNull { it.name == name }
            ?.let { network.fileInfo(path, it.isDirectory, it.size, it.timestamp?.timeInMillis ?: 0) }
    }

    override fun createFolder(path: String) = check(ftp.makeDirectory(path))

    override fun rename(from: String, to: String) = check(ftp.rename(from, to))

    override fun delete(path: String) {
        if (stat(path)?.isDirectory == true) {
            list(path).forEach { delete(it.path) }
            check(ftp.removeDirectory(path))
        } else {
            check(ftp.deleteFile(path))
        }
    }

    override fun download(path: String, output: OutputStream) = check(ftp.retrieveFile(path, output))

    override fun upload(path: String, input: InputStream) = check(ftp.storeFile(path, input))

    override fun close() {
        if (!ftp.isConnected) return
        runCatching { ftp.logout() }
        ftp.disconnect()
    }

    /** Throws with the server's last reply when [ok] is false. */
    private fun check(ok: Boolean) {
        if (!ok) throw IOException(ftp.replyString?.trim())
    }
}

/**
 * The host name and port of this storage's `host[:port]` ([defaultPort] when none is given); an
 * IPv6 address with a port is written `[address]:port`.
 */
internal fun Network.hostAndPort(defaultPort: Int): Pair<String, Int> {
    val address = host.trim()
    val portText = when {
        address.startsWith("[") -> address.substringAfter("]", "").removePrefix(":")
        address.count { it == ':' } == 1 -> address.substringAfter(':')
        else -> ""
    }
    val name = if (portText.isEmpty()) address else address.removeSuffix(":$portText")
    return name.removePrefix("[").removeSuffix("]") to (portText.toIntOrNull() ?: defaultPort)
}
