/*
 * Koin modules that register the app's singletons: settings and runtime objects, the state holders
 * and services the screens share, and the database. Every single is built once, when it is first
 * asked for. Each get() inside a definition resolves one constructor parameter by its type from
 * the modules loaded together. So a type registered nowhere fails only when that definition is
 * first created. The order of definitions inside a module does not decide how they resolve.
 */
package com.teldalor.di

import com.russhwolf.settings.Settings
import com.teldalor.cleanup.ApplicationDataCleanupState
import com.teldalor.clipboard.ClipboardFilePasteController
import com.teldalor.createSettings
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.pro.di.AccountDeviceTrustRuntime
import com.teldalor.pro.di.AnnouncementRuntime
import com.teldalor.pro.di.AppUpdateRuntime
import com.teldalor.pro.di.UserNotificationRuntime
import com.teldalor.service.mcp.McpServerSettingsStore
import com.teldalor.service.mcp.McpTools
import com.teldalor.service.mcp.auth.McpTokenRepository
import com.teldalor.service.mcp.http.McpHttpService
import com.teldalor.service.mcp.http.McpHttpServiceInterface
import com.teldalor.service.mcp.http.McpHttpServiceLifecycle
import com.teldalor.service.network.SftpHostKeyTrust
import com.teldalor.service.sync.SyncScheduler
import com.teldalor.ui.components.drawer.ClipboardOpenState
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.device.DevicePermissionState
import com.teldalor.ui.state.device.DeviceRoleState
import com.teldalor.ui.state.device.DeviceSettingsState
import com.teldalor.ui.state.file.FileBookmarkState
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileFilterState
import com.teldalor.ui.state.file.FileRecentState
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.CrashState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.DrawerState
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.state.main.MainState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.WebRtcRoomState
import com.teldalor.ui.state.settings.SettingsState
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Services and the settings store.
 */
val commonModule: Module = module {
    // Registered under the Settings interface, so every definition whose parameter is Settings
    // receives this one store.
    single<Settings> { createSettings() }
    single { AccountDeviceTrustRuntime() }
    single { UserNotificationRuntime() }
    single { AnnouncementRuntime() }
    single { AppUpdateRuntime() }
}

/**
 * The state holders that screens share.
 */
val commonScreenModule: Module = module {
    single { CrashState() }
    single { NotificationState() }
    single { MainState() }
    single { DrawerState(get()) }
    single { SettingsState(get()) }
    single { ApplicationDataCleanupState() }
    single { FileState(get()) }
    single { HomeState(get()) }
    single { FileFavoriteState(get()) }
    single { FileRecentState(get()) }
    single { FileFilterState(get()) }
    single { FileBookmarkState(get()) }
    single { TaskState() }
    single { ClipboardFilePasteController(get()) }
    single { ClipboardOpenState(get()) }
    single { DeviceRoleState(get()) }
    single { DevicePermissionState(get()) }
    single { FileShareState(get(), get(), get()) }
    single { ShareHistoryStore(get()) }
    // Positional and named arguments are mixed here; every get(), named or not, resolves by the
    // type of the parameter it fills.
    single { DeviceState(get(), get(), get(), get(), get(), fileState = get()) }
    single { DeviceCertificateState(get(), get()) }
    single { DeviceSettingsState(get()) }
    single { NetworkState(get(), get()) }
    single { SftpHostKeyTrust() }
    single { SyncState(get(), get(), get(), get(), get()) }
    single { SyncScheduler(get(), get()) }
    single { WebRtcRoomState() }
    single { McpServerSettingsStore(get()) }
    single { McpTokenRepository(get()) }
    // Each of the eight get() calls is matched to one parameter by type; if any of them has no
    // registration, this fails when McpTools is first requested.
    single { McpTools(get(), get(), get(), get(), get(), get(), get(), get()) }
    // Bound under the interface type only, so a request for McpHttpServiceInterface gets this
    // instance, while a request for the concrete McpHttpService type finds no definition.
    single<McpHttpServiceInterface> { McpHttpService(get(), get()) }
    single { McpHttpServiceLifecycle(get(), get()) }
}

val commonDatabaseModule: Module = module {
    // Uses open's default file in the data folder; the file is opened and its schema statements
    // run the first time the database is requested.
    single { TeldaLorDatabase.open() }
}
