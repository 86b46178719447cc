package com.teldalor.service.network

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
import com.teldalor.utils.PathUtils
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.sftp.FileAttributes
import net.schmizz.sshj.sftp.FileMode
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.StringReader
import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64
import java.util.EnumSet

/**
 * An SFTP storage, signed in with the password or, when set, the private key of
 * [com.teldalor.data.main.network.SftpDriveExtras.privateKey]. The server's host key must be in
 * the storage's known hosts or the app's own `known_hosts` file; otherwise [trust] asks the user,
 * and a trusted key is added to the app's file before connecting again.
 */
class SftpNetworkClient(
    private val network: Network,
    private val trust: SftpHostKeyTrust = KoinPlatform.getKoin().get(),
) : NetworkClient {
    private val ssh: SSHClient
    private val sftp: SFTPClient

    init {
        val (host, port) = network.hostAndPort(22)
        ssh = try {
            connect(host, port)
        } catch (e: UnknownHostKeyException) {
            if (!trust.ask(e.request)) throw IOException(AppStrings.ui_sftp_host_key_of_arg0_not_trusted.format(e.request.host))
            appKnownHosts().apply {
                val type = KeyType.fromKey(e.key)
                entries().removeIf { it.appliesTo(type, e.request.host) }
                entries().add(OpenSSHKnownHosts.HostEntry(null, e.request.host, type, e.key))
                write()
            }
            connect(host, port)
        }
        sftp = try {
            ssh.newSFTPClient()
        } catch (e: Exception) {
            ssh.close()
            throw e
        }
    }

    /** Connects and signs in; an unknown or changed host key ends the try with [UnknownHostKeyException]. */
    private fun connect(host: String, port: Int): SSHClient {
        val client = SSHClient()
        val verifier = KnownHostsVerifier(listOfNotNull(
            network.extras.sftp?.knownHosts?.takeIf { it.isNotBlank() }?.let { ChangeAwareKnownHosts(StringReader(it)) },
            appKnownHosts(),
        ))
        client.addHostKeyVerifier(verifier)
        try {
            client.connect(host, port)
            val key = network.extras.sftp?.privateKey
            if (!key.isNullOrBlank()) {
                client.authPublickey(network.username, client.loadKeys(key, null as String?, null))
            } else {
                client.authPassword(network.username, network.password)
            }
            return client
        } catch (e: Exception) {
            client.close()
            throw verifier.unknown ?: e
        }
    }

    private fun appKnownHosts() = ChangeAwareKnownHosts(File(PathUtils.getDataPath(), "known_hosts"))

    override fun list(path: String): List<FileSimpleInfo> = sftp.ls(path)
        .filter { it.name != "." && it.name != ".." }
        .map { info(childPath(path, it.name), it.attributes) }

    override fun stat(path: String): FileSimpleInfo? = sftp.statExistence(path)?.let { info(path, it) }

    override fun createFolder(path: String) = sftp.mkdir(path)

    override fun rename(from: String, to: String) = sftp.rename(from, to)

    override fun delete(path: String) {
        if (sftp.lstat(path).type == FileMode.Type.DIRECTORY) {
            list(path).forEach { delete(it.path) }
            sftp.rmdir(path)
        } else {
            sftp.rm(path)
        }
    }

    override fun download(path: String, output: OutputStream) {
        sftp.open(path).use { file -> file.ReadAheadRemoteFileInputStream(16).use { it.copyTo(output) } }
    }

    override fun upload(path: String, input: InputStream) {
        val mode = EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC)
        sftp.open(path, mode).use { file -> file.RemoteFileOutputStream(0, 16).use { input.copyTo(it) } }
    }

    override fun close() {
        runCatching { sftp.close() }
        ssh.close()
    }

    private fun info(path: String, attributes: FileAttributes) = network.fileInfo(
        path, attributes.type == FileMode.Type.DIRECTORY, attributes.size, attributes.mtime * 1000,
    )
}

/** The host key [key] is in no known hosts; [request] is what the user is asked. */
private class UnknownHostKeyException(val request: SftpHostKeyRequest, val key: PublicKey) :
    IOException(request.fingerprint)

/**
 * Known hosts that tell whether an unverified key was unknown or changed.
 */
private class ChangeAwareKnownHosts : OpenSSHKnownHosts {
    constructor(file: File) : super(file)
    constructor(text: StringReader) : super(text)

    var changed = false

    override fun hostKeyChangedAction(hostname: String, key: PublicKey): Boolean {
        changed = true
        return false
    }
}

/**
 * Accepts a host key that any of [knownHosts] holds; otherwise notes it in [unknown], so the
 * connecting thread can ask the user (the key exchange itself must not wait for an answer).
 */
private class KnownHostsVerifier(private val knownHosts: List<ChangeAwareKnownHosts>) : HostKeyVerifier {
    var unknown: UnknownHostKeyException? = null

    override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
        if (knownHosts.any { it.verify(hostname, port, key) }) return true
        val host = if (port == 22) hostname else "[$hostname]:$port"
        val blob = Buffer.PlainBuffer().putPublicKey(key).compactData
        val fingerprint = "SHA256:" + Base64.getEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(blob))
        val request = SftpHostKeyRequest(host, KeyType.fromKey(key).toString(), fingerprint, knownHosts.any { it.changed })
        unknown = UnknownHostKeyException(request, key)
        return false
    }

    override fun findExistingAlgorithms(hostname: String, port: Int): List<String> =
        knownHosts.flatMap { it.findExistingAlgorithms(hostname, port) }.distinct()
}
