package com.teldalor.utils

import java.io.File
import java.io.OutputStream
import java.io.PrintStream

/**
 * Copies what the app prints to standard output and error into `logs/app.log` in the data folder
 * while [enabled], so a report can carry the log.
 */
object LogCapture {
    private val originalOut: PrintStream = System.out
    private val originalErr: PrintStream = System.err

    var enabled: Boolean = false
        @Synchronized set(value) {
            if (field == value) return
            field = value
            if (value) {
                System.setOut(PrintStream(TeeStream(originalOut), true))
                System.setErr(PrintStream(TeeStream(originalErr), true))
            } else {
                System.setOut(originalOut)
                System.setErr(originalErr)
            }
        }

    fun logFile(): File = File(PathUtils.getDataPath(), "logs/app.log").apply { parentFile.mkdirs() }

    private class TeeStream(private val target: OutputStream) : OutputStream() {
        override fun write(b: Int) {
            target.write(b)
            synchronized(LogCapture) { logFile().appendBytes(byteArrayOf(b.toByte())) }
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            target.write(b, off, len)
            synchronized(LogCapture) { logFile().appendBytes(b.copyOfRange(off, off + len)) }
        }
    }
}
