package com.teldalor

import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.teldalor.data.file.ShareHistoryStore
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.ui.state.settings.SettingsState
import java.io.File
import java.net.ServerSocket
import java.util.Properties

/**
 * The pieces of a second instance in the test's JVM: its own data folder [dir], database, settings
 * (free file-share and device ports, then [extraSettings]) and states, built without Koin.
 */
class SecondInstance(val dir: File, extraSettings: Settings.() -> Unit = {}) {
    val db: TeldaLorDatabase = TeldaLorDatabase.open(File(dir, "teldalor.db"))
    val settings: Settings = PropertiesSettings(Properties()).apply {
        putInt(SettingsState.FILE_SHARE_PORT, freePort())
        putInt(DeviceState.DEVICE_HTTPS_PORT, freePort())
        extraSettings()
    }
    val settingsState = SettingsState(settings)
    val share = FileShareState(settings, settingsState, ShareHistoryStore(db))
    val notifications = NotificationState()

    companion object {
        fun freePort() = ServerSocket(0).use { it.localPort }
    }
}
