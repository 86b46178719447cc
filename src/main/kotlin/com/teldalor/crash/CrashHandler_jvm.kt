package com.teldalor.crash

import com.teldalor.ui.state.main.CrashInfo
import kotlin.system.exitProcess

/**
 * Sets up the JVM UncaughtExceptionHandler.
 *
 * Any uncaught exception thrown on a thread without its own handler ends up here
 * (as a fallback) and is reported through [onCrash].
 */
internal fun installPlatformCrashHandler(onCrash: (CrashInfo) -> Unit) {
    Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
        // Catch Throwable (not just Exception), so that a failure inside onCrash
        // does not escape the handler.
        runCatching {
            // A throwing onCrash is swallowed, so the crash report is lost silently.
            onCrash(CrashInfo.fromThrowable(throwable))
        }
    }
}

/**
 * On JVM/Desktop, terminate the app via `exitProcess(0)`.
 */
internal fun exitApp() {
    // Status 0 reports a normal exit even when called after a crash.
    exitProcess(0)
}
