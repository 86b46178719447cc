package com.teldalor.utils

import com.russhwolf.settings.Settings
import com.teldalor.ui.state.settings.SettingsState
import kotlinx.coroutines.flow.MutableSharedFlow
import org.koin.mp.KoinPlatform

/**
 * Plain reads and writes of the app's one settings store, the [Settings] that Koin holds.
 */
object SettingsUtils {
    private const val WELCOME_AGREEMENT_ACCEPTED = "settings.app.welcomeAgreementAccepted"

    private val settings: Settings get() = KoinPlatform.getKoin().get()

    /** The file-share settings as stored now. */
    val fileShare: FileShareSettingsValues
        get() = FileShareSettingsValues(settings.getInt(SettingsState.FILE_SHARE_PORT, SettingsState.DEFAULT_FILE_SHARE_PORT))

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = settings.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) = settings.putBoolean(key, value)

    /** Keys of settings written outside a state holder, for whoever shows them to reread. */
    val changedSettings = MutableSharedFlow<String>(extraBufferCapacity = 16)

    fun notifySettingChanged(key: String) {
        changedSettings.tryEmit(key)
    }

    fun isWelcomeAgreementAccepted(): Boolean = getBoolean(WELCOME_AGREEMENT_ACCEPTED, false)

    fun setWelcomeAgreementAccepted(accepted: Boolean) = putBoolean(WELCOME_AGREEMENT_ACCEPTED, accepted)

    /**
     * The share screen's defaults, read from the store each time.
     */
    object easyFileShare {
        val hideFile: Boolean get() = getBoolean("settings.easyFileShare.hideFile", false)
        val allowUpload: Boolean get() = getBoolean("settings.easyFileShare.allowUpload", false)
        val deviceHideFile: Boolean get() = getBoolean("settings.easyFileShare.deviceHideFile", false)
        val tapToSendOnDevice: Boolean get() = getBoolean("settings.easyFileShare.tapToSendOnDevice", false)
        val autoStopOnExit: Boolean get() = getBoolean("settings.easyFileShare.autoStopOnExit", false)
    }
}

/**
 * The stored file-share settings read outside a state holder.
 */
data class FileShareSettingsValues(val port: Int)
