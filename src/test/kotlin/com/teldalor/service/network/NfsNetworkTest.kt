/*
 * Tests an NFS v3 storage against `ganesha.nfsd`, started as a child process with a config written
 * into a temp folder. The test retries listing until the server answers. It then checks upload,
 * download and delete against the export folder on the local disk. The process is destroyed in
 * `@After`.
 */
package com.teldalor.service.network

import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkDriveExtras
import com.teldalor.data.main.network.NfsDriveExtras
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Runs against Debian's nfs-ganesha (VFS export, NFS v3); needs the port mapper (rpcbind) and
 * root, so it is skipped where they are not available.
 */
class NfsNetworkTest {
    /**
     * Holds the config, log, pid and output files, plus the export folder the test makes.
     */
    private val dir: File = Files.createTempDirectory("nfs").toFile()
    private var server: Process? = null

    @After
    fun stop() {
        server?.destroy()
    }

    private fun startGanesha(export: File) {
        val ganesha = File("/usr/bin/ganesha.nfsd")
        // `check` throws, and so fails the test with this message, when either binary is missing
        // or not executable.
        check(ganesha.canExecute() && File("/usr/sbin/rpcbind").canExecute()) { "nfs-ganesha and rpcbind are needed (.ci/run installs them)" }
        // rpcbind is started and awaited before ganesha, which registers with the port mapper.
        ProcessBuilder("/usr/sbin/rpcbind", "-w").start().waitFor()
        val config = dir.resolve("ganesha.conf").apply {
            // Exports the temp folder RW as `/export` for NFS v3 only. With No_Root_Squash, writes
            // made as root stay root's.
            writeText(
                """
                NFS_CORE_PARAM { Protocols = 3; NFS_Port = 0; MNT_Port = 0; Enable_NLM = false; Enable_RQUOTA = false; }
                EXPORT { Export_Id = 1; Path = ${export.path}; Pseudo = /export; Protocols = 3; Access_Type = RW; Squash = No_Root_Squash; SecType = sys; FSAL { Name = VFS; } }
                """.trimIndent()
            )
        }
        // `-F` keeps ganesha in the foreground, so this `Process` is the server itself and
        // `destroy` in `stop` ends it.
        server = ProcessBuilder(ganesha.path, "-F", "-f", config.path, "-L", dir.resolve("log").path, "-p", dir.resolve("pid").path)
            .redirectErrorStream(true).redirectOutput(dir.resolve("out")).start()
    }

    @Test
    fun nfsStorageListsWritesReadsAndDeletes() = runBlocking {
        val export = dir.resolve("export").apply { mkdir(); resolve("docs").mkdir() }
        startGanesha(export)
        // The address is `localhost` on 2049, the standard NFS port. The extras give version 3 and
        // the export path to mount.
        val network = Network(protocol = "NFS", host = "localhost:2049", extras = NetworkDriveExtras(nfs = NfsDriveExtras(3, export.path)))
        // The server takes a moment to register with the port mapper.
        val listing = (1..40).firstNotNullOfOrNull { Thread.sleep(250); network.getList("/").getOrNull() }
        assertEquals(listOf("docs"), listing?.map { it.name })
        network.upload("/docs/a.txt", "hello".byteInputStream()).getOrThrow()
        // The upload is checked on the export folder directly, not through the storage.
        assertEquals("hello", export.resolve("docs/a.txt").readText())
        val out = ByteArrayOutputStream()
        network.download("/docs/a.txt", out).getOrThrow()
        assertEquals("hello", out.toString())
        // Deletes `/docs` with `a.txt` still inside it, so the root ends up empty.
        network.delete("/docs").getOrThrow()
        assertTrue(network.getList("/").getOrThrow().isEmpty())
        network.disconnect()
    }
}
