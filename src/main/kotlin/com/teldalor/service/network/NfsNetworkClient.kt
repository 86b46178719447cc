/*
 * Reaches an NFS export through one Nfs3 handle that is built when the client is made. Each call
 * wraps its storage path in a fresh Nfs3File and reads or changes the file through it, and info
 * turns that file into a listing entry with size and modification time. Deleting a folder walks
 * down depth-first.
 */
package com.teldalor.service.network

import com.emc.ecs.nfsclient.nfs.io.Nfs3File
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream
import com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3
import com.emc.ecs.nfsclient.rpc.CredentialUnix
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NfsDriveExtras
import java.io.InputStream
import java.io.OutputStream

/**
 * An NFS version 3 export ([NfsDriveExtras.export]) with the Unix identity of its extras. The
 * server's mount and NFS ports are asked from its port mapper, so the address's port and
 * [NfsDriveExtras.mountPort] are not used by this client.
 */
class NfsNetworkClient(private val network: Network) : NetworkClient {
    private val nfs: Nfs3

    init {
        val extras = network.extras.nfs ?: NfsDriveExtras()
        // Any version other than 3 fails here with IllegalStateException before any server is
        // contacted.
        check(extras.version == 3) { "NFS version ${extras.version} is not supported" }
        // Only the host name is kept; the default of 2049 just completes the pair.
        val (host, _) = network.hostAndPort(2049)
        nfs = Nfs3(host, extras.export, CredentialUnix(extras.uid, extras.gid, extras.groups.toSet()), 3)
    }

    /**
     * Both /a/b/ and a/b become /a/b, and an empty path becomes /, the export root.
     */
    private fun file(path: String) = Nfs3File(nfs, "/" + path.trim('/'))

    private fun info(path: String, file: Nfs3File): FileSimpleInfo =
        network.fileInfo(path, file.isDirectory, file.lengthEx(), file.lastModified())

    /**
     * Child paths are built from the caller's path, so they keep its form.
     */
    override fun list(path: String): List<FileSimpleInfo> =
        file(path).listFiles().map { info(childPath(path, it.name), it) }

    override fun stat(path: String): FileSimpleInfo? {
        val file = file(path)
        return if (file.exists()) info(path, file) else null
    }

    override fun createFolder(path: String) = file(path).mkdir()

    override fun rename(from: String, to: String) {
        check(file(from).renameTo(file(to))) { "Cannot rename $from" }
    }

    override fun delete(path: String) {
        val file = file(path)
        // Contents go first, recursing into subfolders, before the folder itself is deleted.
        if (file.isDirectory) file.listFiles().forEach { delete(childPath(path, it.name)) }
        file.delete()
    }

    override fun download(path: String, output: OutputStream) {
        // use closes the NFS stream after copying; output stays open for the caller.
        NfsFileInputStream(file(path)).use { it.copyTo(output) }
    }

    override fun upload(path: String, input: InputStream) {
        val file = file(path)
        if (file.exists()) file.delete()
        file.createNewFile()
        NfsFileOutputStream(file).use { input.copyTo(it) }
    }

    override fun close() = Unit
}
