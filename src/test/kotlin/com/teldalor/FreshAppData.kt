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
