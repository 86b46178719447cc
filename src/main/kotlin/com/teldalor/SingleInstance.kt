package com.teldalor

import com.teldalor.clipboard.ClipboardTextOpenBus
import com.teldalor.utils.PathUtils
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import kotlin.concurrent.thread

/**
 * One running app per data folder. The first start holds `instance.lock` and listens on a loopback
 * port written to `instance.port`; a later start hands its arguments (paths or text to open) to it
 * and ends, and the running app shows them through [ClipboardTextOpenBus].
 */
object SingleInstance {
    private var lock: FileLock? = null

    /**
     * True when this is the first start (it keeps running); false after [text] was handed over.
     */
    fun acquireOrHandOver(text: String): Boolean {
        val dataDir = File(PathUtils.getDataPath())
        val portFile = File(dataDir, "instance.port")
        val channel = FileChannel.open(
            File(dataDir, "instance.lock").toPath(),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE,
        )
        val acquired = runCatching { channel.tryLock() }.getOrNull()
        if (acquired == null) {
            channel.close()
            runCatching {
                Socket(InetAddress.getLoopbackAddress(), portFile.readText().trim().toInt()).use { socket ->
                    socket.getOutputStream().write(text.toByteArray())
                }
            }
            return false
        }
        lock = acquired
        val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        portFile.writeText(server.localPort.toString())
        thread(isDaemon = true, name = "single-instance") {
            while (true) {
                val received = runCatching { server.accept().use { it.getInputStream().readBytes().decodeToString() } }
                    .getOrNull() ?: continue
                ClipboardTextOpenBus.publish(received)
            }
        }
        return true
    }
}
