package com.teldalor.service.operation

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.data.main.network.Network
import com.teldalor.service.network.childPath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * One end of a task that reaches a network storage: the local disk ([LocalSide]) or a storage
 * ([NetworkSide]), each addressed by its own path strings.
 */
internal sealed interface TransferSide {
    /** The entry at [path], or null when nothing is there. */
    suspend fun stat(path: String): FileSimpleInfo?

    /** [entry] and, for a folder, everything in it, parents first, each with its path relative to [entry] ("" for itself). */
    suspend fun walk(entry: FileSimpleInfo): List<Pair<FileSimpleInfo, String>>

    /** Creates the folder [path] unless it is there. */
    suspend fun createFolder(path: String)

    /** Deletes the file at [path], or the folder with everything in it. */
    suspend fun delete(path: String)

    suspend fun rename(from: String, to: String)

    /** Writes the file's bytes to [output]. */
    suspend fun read(path: String, output: OutputStream)

    /** Creates or replaces the file at [path] with [input]'s bytes. */
    suspend fun write(path: String, input: InputStream)

    /** Puts the finished [part] in [target]'s place, replacing what is there. */
    suspend fun place(part: String, target: String)

    /** [relative] (a path below a folder, with either separator) inside [parent]. */
    fun child(parent: String, relative: String): String

    /** Whether [path] is [folder] or inside it. */
    fun contains(folder: String, path: String): Boolean

    /** "name (1).ext", "name (2).ext" ... beside [path], the first that is free, for keeping both. */
    suspend fun keepBoth(path: String, isDirectory: Boolean): String
}

internal object LocalSide : TransferSide {
    override suspend fun stat(path: String): FileSimpleInfo? = withContext(Dispatchers.IO) {
        File(path).takeIf { Files.exists(it.toPath(), LinkOption.NOFOLLOW_LINKS) }?.toFileSimpleInfo()
    }

    override suspend fun walk(entry: FileSimpleInfo): List<Pair<FileSimpleInfo, String>> = withContext(Dispatchers.IO) {
        val source = Path.of(entry.path)
        val paths = if (!entry.isDirectory) listOf(source) else Files.walk(source).use { it.sorted().toList() }
        paths.map { it.toFile().toFileSimpleInfo() to source.relativize(it).toString() }
    }

    override suspend fun createFolder(path: String) {
        withContext(Dispatchers.IO) { Files.createDirectories(Path.of(path)) }
    }

    override suspend fun delete(path: String) {
        withContext(Dispatchers.IO) {
            val root = Path.of(path)
            if (Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
                Files.walk(root).use { it.sorted(Comparator.reverseOrder()).toList() }.forEach { Files.deleteIfExists(it) }
            }
        }
    }

    override suspend fun rename(from: String, to: String) {
        withContext(Dispatchers.IO) { Files.move(Path.of(from), Path.of(to), StandardCopyOption.ATOMIC_MOVE) }
    }

    override suspend fun read(path: String, output: OutputStream) {
        withContext(Dispatchers.IO) { Files.newInputStream(Path.of(path)).use { it.copyTo(output) } }
    }

    override suspend fun write(path: String, input: InputStream) {
        withContext(Dispatchers.IO) { Files.newOutputStream(Path.of(path)).use { input.copyTo(it) } }
    }

    override suspend fun place(part: String, target: String) {
        withContext(Dispatchers.IO) {
            Files.move(Path.of(part), Path.of(target), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }

    override fun child(parent: String, relative: String): String = File(parent, relative).path

    override fun contains(folder: String, path: String): Boolean =
        Path.of(path).toAbsolutePath().normalize().startsWith(Path.of(folder).toAbsolutePath().normalize())

    override suspend fun keepBoth(path: String, isDirectory: Boolean): String =
        withContext(Dispatchers.IO) { OperationEngine.keepBothName(Path.of(path)).toString() }
}

/**
 * A network storage as a task's source or target, a connected device too (through its
 * [com.teldalor.service.device.DeviceStorage]); its calls' failures are thrown.
 */
internal data class NetworkSide(val network: Network) : TransferSide {
    /** The journal's mark of a part file made on this storage (in place of a local file's identity). */
    val mark: String get() = NETWORK_MARK + network.protocolId

    override suspend fun stat(path: String): FileSimpleInfo? = network.getFile(path).getOrThrow()

    override suspend fun walk(entry: FileSimpleInfo): List<Pair<FileSimpleInfo, String>> {
        val found = mutableListOf(entry to "")
        suspend fun below(folder: FileSimpleInfo, relative: String) {
            for (child in network.getList(folder.path).getOrThrow().sortedBy { it.name }) {
                val path = if (relative.isEmpty()) child.name else "$relative/${child.name}"
                found += child to path
                if (child.isDirectory) below(child, path)
            }
        }
        if (entry.isDirectory) below(entry, "")
        return found
    }

    override suspend fun createFolder(path: String) {
        if (stat(path) == null) network.createFolder(path).getOrThrow()
    }

    override suspend fun delete(path: String) = network.delete(path).getOrThrow()

    override suspend fun rename(from: String, to: String) = network.rename(from, to).getOrThrow()

    override suspend fun read(path: String, output: OutputStream) = network.download(path, output).getOrThrow()

    override suspend fun write(path: String, input: InputStream) = network.upload(path, input).getOrThrow()

    override suspend fun place(part: String, target: String) {
        if (stat(target) != null) delete(target)
        rename(part, target)
    }

    override fun child(parent: String, relative: String): String = childPath(parent, relative.replace(File.separatorChar, '/'))

    override fun contains(folder: String, path: String): Boolean {
        val base = folder.trimEnd('/')
        return path.trimEnd('/') == base || path.startsWith("$base/")
    }

    override suspend fun keepBoth(path: String, isDirectory: Boolean): String {
        val parent = path.substringBeforeLast('/', "")
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.').takeIf { it > 0 && !isDirectory } ?: name.length
        var index = 1
        while (true) {
            val candidate = childPath(parent, "${name.substring(0, dot)} ($index)${name.substring(dot)}")
            if (stat(candidate) == null) return candidate
            index++
        }
    }

    companion object {
        const val NETWORK_MARK = "network:"
    }
}

/**
 * Hands the count of every block read to [onBytes] (which may wait or throw).
 */
internal class WatchedInputStream(input: InputStream, private val onBytes: (Int) -> Unit) : FilterInputStream(input) {
    override fun read(): Int = super.read().also { if (it >= 0) onBytes(1) }

    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) onBytes(it) }
}

/**
 * Hands the count of every block written to [onBytes] (which may wait or throw).
 */
internal class WatchedOutputStream(output: OutputStream, private val onBytes: (Int) -> Unit) : FilterOutputStream(output) {
    override fun write(b: Int) {
        out.write(b)
        onBytes(1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
        onBytes(len)
    }
}
