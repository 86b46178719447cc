package com.teldalor.di

import com.russhwolf.settings.Settings
import org.koin.core.context.startKoin
import org.koin.mp.KoinPlatformTools

/**
 * Initializing Koin DI. Should be called once before the app starts.
 * Checking `defaultContext()` guards against re-initialization if Koin is already started.
 * After starting, [Settings] is resolved eagerly.
 */
fun initKoin() {
    if (KoinPlatformTools.defaultContext().getOrNull() == null) {
        startKoin {
            modules(appModule())
        }.koin.get<Settings>()
    }
}
