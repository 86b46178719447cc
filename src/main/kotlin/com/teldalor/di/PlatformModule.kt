package com.teldalor.di

import org.koin.dsl.module

/**
 * Platform-specific Koin module.
 * On JVM/Desktop it declares no dependencies.
 */
val platformModule = module {}
