/*
 * Starts the app's background services: it initializes the pro auth session from stored settings,
 * connects error reporting and crash recording to UI state, then runs the pro runtime last, so
 * crash handling is already installed when it starts.
 */
package com.teldalor

import com.teldalor.crash.installPlatformCrashHandler
import com.teldalor.notification.ErrorLogReporter
import com.teldalor.ui.state.main.CrashState
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.utils.LogCapture
import com.teldalor.utils.SettingsUtils
import com.russhwolf.settings.Settings
import org.koin.core.Koin

suspend fun runAppBusinessServices(koin: Koin) {
    val settings = koin.get<Settings>()
    initializeProAuthSession(settings)
    ErrorLogReporter.attach(koin.get<NotificationState>())

    // Log capture stays off when this setting has never been saved.
    LogCapture.setEnabled(SettingsUtils.getBoolean("settings.app.autoCaptureLogs", false))
    val crashState = koin.get<CrashState>()
    installPlatformCrashHandler { event -> crashState.recordCrash(event) }

    runProRuntime(loadProRuntimeDependencies(koin), settings)
}
