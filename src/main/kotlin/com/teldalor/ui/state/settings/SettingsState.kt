package com.teldalor.ui.state.settings

import com.russhwolf.settings.Settings
import com.teldalor.localization.AppLanguageMode
import com.teldalor.utils.LogCapture
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's settings as flows. Every setter writes the settings store first, so a value survives a
 * restart, then updates its flow.
 */
class SettingsState(private val settings: Settings) {
    private val _autoCaptureLogs = MutableStateFlow(settings.getBoolean(AUTO_CAPTURE_LOGS, false))
    val autoCaptureLogs: StateFlow<Boolean> = _autoCaptureLogs.asStateFlow()

    private val _rootStartupRequestEnabled = MutableStateFlow(settings.getBoolean(ROOT_STARTUP_REQUEST, false))
    val rootStartupRequestEnabled: StateFlow<Boolean> = _rootStartupRequestEnabled.asStateFlow()

    private val _dynamicColorEnabled = MutableStateFlow(settings.getBoolean(DYNAMIC_COLOR, false))
    val dynamicColorEnabled: StateFlow<Boolean> = _dynamicColorEnabled.asStateFlow()

    private val _customColorEnabled = MutableStateFlow(settings.getBoolean(CUSTOM_COLOR, false))
    val customColorEnabled: StateFlow<Boolean> = _customColorEnabled.asStateFlow()

    private val _seedColorHex = MutableStateFlow(settings.getString(SEED_COLOR, DEFAULT_SEED_COLOR))

    /**
     * The theme's seed colour as `#RRGGBB`; used while [customColorEnabled].
     */
    val seedColorHex: StateFlow<String> = _seedColorHex.asStateFlow()

    private val _appLanguageMode = MutableStateFlow(
        settings.getStringOrNull(APP_LANGUAGE)
            ?.let { name -> AppLanguageMode.entries.firstOrNull { it.name == name } }
            ?: AppLanguageMode.System
    )
    val appLanguageMode: StateFlow<AppLanguageMode> = _appLanguageMode.asStateFlow()

    /**
     * Turns copying the app's output into the log file on or off, at once and at the next start.
     */
    fun setAutoCaptureLogs(enabled: Boolean) {
        settings.putBoolean(AUTO_CAPTURE_LOGS, enabled)
        _autoCaptureLogs.value = enabled
        LogCapture.enabled = enabled
    }

    fun setRootStartupRequestEnabled(enabled: Boolean) {
        settings.putBoolean(ROOT_STARTUP_REQUEST, enabled)
        _rootStartupRequestEnabled.value = enabled
    }

    /**
     * Sets dynamic colour and, with it, whether the custom seed colour is used.
     */
    fun setDynamicColorEnabled(enabled: Boolean, customColorEnabled: Boolean) {
        settings.putBoolean(DYNAMIC_COLOR, enabled)
        _dynamicColorEnabled.value = enabled
        setCustomColorEnabled(customColorEnabled)
    }

    fun setCustomColorEnabled(enabled: Boolean) {
        settings.putBoolean(CUSTOM_COLOR, enabled)
        _customColorEnabled.value = enabled
    }

    fun setSeedColorHex(hex: String) {
        settings.putString(SEED_COLOR, hex)
        _seedColorHex.value = hex
    }

    fun setAppLanguageMode(mode: AppLanguageMode) {
        settings.putString(APP_LANGUAGE, mode.name)
        _appLanguageMode.value = mode
    }

    companion object {
        const val AUTO_CAPTURE_LOGS = "settings.app.autoCaptureLogs"
        private const val ROOT_STARTUP_REQUEST = "settings.permission.rootStartupRequest"
        private const val DYNAMIC_COLOR = "settings.appearance.dynamicColor"
        private const val CUSTOM_COLOR = "settings.appearance.customColor"
        private const val SEED_COLOR = "settings.appearance.seedColor"
        private const val APP_LANGUAGE = "settings.appearance.language"
        const val DEFAULT_SEED_COLOR = "#6750A4"
    }
}
