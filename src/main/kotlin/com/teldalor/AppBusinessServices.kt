/*
 * Starts the app's services after Koin is set up. It first restores the auth session, links error
 * reports to NotificationState, sets log capture from settings and installs the crash handler.
 * Then it starts the file share server in place, but only when enabled. Device server startup with
 * its scan, and the sync scheduler, run in their own new scopes, so they are not cancelled with
 * the caller. The pro runtime then runs in the calling coroutine.
 */
package com.teldalor

import com.teldalor.crash.installPlatformCrashHandler
import com.teldalor.notification.ErrorLogReporter
import com.teldalor.service.sync.SyncScheduler
import com.teldalor.ui.state.main.CrashState
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.ui.state.settings.SettingsState
import com.teldalor.utils.LogCapture
import com.teldalor.utils.SettingsUtils
import com.russhwolf.settings.Settings
import org.koin.core.Koin
import strings.AppStrings
import java.util.logging.Level
import java.util.logging.Logger

suspend fun runAppBusinessServices(koin: Koin) {
    val appSettings = koin.get<Settings>()
    initializeProAuthSession(appSettings)
    ErrorLogReporter.attach(koin.get<NotificationState>())
    LogCapture.enabled = SettingsUtils.getBoolean("settings.app.autoCaptureLogs", false)
    val crashState = koin.get<CrashState>()
    installPlatformCrashHandler(crashState::recordCrash)
    val settingsState = koin.get<SettingsState>()
    if (settingsState.fileShareEnabled.value) {
        val port = settingsState.fileSharePort.value
        // A failed start is only logged with the port, so the rest of startup still goes on.
        runCatching { koin.get<FileShareState>().httpServer.start(port) }.onFailure {
            Logger.getLogger("AppBusinessServices").log(Level.SEVERE, AppStrings.link_share_server_start_failed_arg0.format(port), it)
        }
    }
    // The device service starts in the background: its certificate may take a moment to make.
    CoroutineScope(Dispatchers.IO).launch {
        // The outer runCatching also catches a failed DeviceState lookup or scan. The inner one
        // lets the scan run even when startServer fails.
        runCatching {
            val deviceState = koin.get<DeviceState>()
            runCatching { deviceState.startServer() }.onFailure {
                Logger.getLogger("AppBusinessServices").log(Level.SEVERE, AppStrings.device_server_start_failed_arg0.format(deviceState.httpsPort), it)
            }
            scanDevicesFromSettings(deviceState, appSettings)
        }.onFailure {
            Logger.getLogger("AppBusinessServices").log(Level.SEVERE, "Device service startup failed", it)
        }
    }
    // Sync schedules and triggers run while the app runs; the sync state is made in the background.
    CoroutineScope(Dispatchers.Default).launch {
        // If the scheduler can't be built, getOrNull gives null and start is skipped. Otherwise
        // start gets this launched coroutine's scope.
        runCatching { koin.get<SyncScheduler>() }.onFailure {
            Logger.getLogger("AppBusinessServices").log(Level.SEVERE, "Sync scheduler startup failed", it)
        }.getOrNull()?.start(this)
    }
    // Reached right after both launches, without waiting for device or sync startup.
    runProRuntime(
        loadProRuntimeDependencies(koin),
        appSettings,
    )
}
