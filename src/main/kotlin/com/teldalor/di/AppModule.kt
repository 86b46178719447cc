/*
 * Collects the four Koin modules that initKoin passes to startKoin.
 */
package com.teldalor.di

import org.koin.core.module.Module

fun appModule(): List<Module> = listOf(
    commonModule,
    commonScreenModule,
    commonDatabaseModule,
    platformModule,
)
