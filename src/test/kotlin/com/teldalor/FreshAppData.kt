package com.teldalor

import com.teldalor.di.initKoin
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import java.nio.file.Files

/**
 * Gives each test a fresh data folder and the app's Koin modules, and stops Koin after it.
 */
class FreshAppData : ExternalResource() {
    override fun before() {
        System.setProperty("teldalor.data.dir", Files.createTempDirectory("teldalor").toString())
        initKoin()
    }

    override fun after() {
        stopKoin()
    }
}

/**
 * Runs [block], then waits a moment for background threads; gives what reached the default uncaught-exception
 * handler (the program's crash screen) meanwhile.
 */
fun uncaughtDuring(block: () -> Unit): List<Throwable> {
    val uncaught = mutableListOf<Throwable>()
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught += e } }
    try {
        block()
        Thread.sleep(500)
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(previous)
    }
    return synchronized(uncaught) { uncaught.toList() }
}
