package com.teldalor.ui.state.main

import com.teldalor.utils.PathUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * What is kept of one uncaught exception.
 */
data class CrashInfo(
    val timestamp: Long,
    val threadName: String,
    val stackTrace: String,
) {
    companion object {
        fun fromThrowable(throwable: Throwable): CrashInfo {
            val writer = StringWriter()
            throwable.printStackTrace(PrintWriter(writer))
            return CrashInfo(System.currentTimeMillis(), Thread.currentThread().name, writer.toString())
        }
    }
}

/**
 * The text the crash screen shows and copies.
 */
data class CrashScreenState(val reportText: String)

/**
 * Holds the last recorded crash. It is also written to `crash.txt` in the data folder, so a crash
 * that ended the program is shown at the next start until the user dismisses it.
 */
class CrashState {
    private val crashFile = File(PathUtils.getDataPath(), "crash.txt")
    private val _screenState = MutableStateFlow(
        crashFile.takeIf { it.isFile }?.let { CrashScreenState(it.readText()) }
    )
    val screenState: StateFlow<CrashScreenState?> = _screenState.asStateFlow()

    fun recordCrash(info: CrashInfo) {
        val report = buildString {
            appendLine("time: ${java.time.Instant.ofEpochMilli(info.timestamp)}")
            appendLine("thread: ${info.threadName}")
            appendLine("os: ${System.getProperty("os.name")} ${System.getProperty("os.arch")}")
            appendLine("java: ${System.getProperty("java.version")}")
            appendLine()
            append(info.stackTrace)
        }
        runCatching { crashFile.writeText(report) }
        _screenState.value = CrashScreenState(report)
    }

    fun dismiss() {
        crashFile.delete()
        _screenState.value = null
    }
}
