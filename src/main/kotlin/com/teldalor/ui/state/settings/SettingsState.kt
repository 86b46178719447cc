package com.teldalor.ui.state.settings

import com.russhwolf.settings.Settings
import com.teldalor.localization.AppLanguageMode
import com.teldalor.service.http.FileShareAccessKeyConfig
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

    private val _fileShareEnabled = MutableStateFlow(settings.getBoolean(FILE_SHARE_ENABLED, false))

    /**
     * Whether the link-share server starts with the app; a change takes effect after a restart.
     */
    val fileShareEnabled: StateFlow<Boolean> = _fileShareEnabled.asStateFlow()

    private val _fileSharePort = MutableStateFlow(settings.getInt(FILE_SHARE_PORT, DEFAULT_FILE_SHARE_PORT))

    /**
     * The port the link-share server listens on and device scans probe.
     */
    val fileSharePort: StateFlow<Int> = _fileSharePort.asStateFlow()

    private val _fileShareAccessKeyConfig = MutableStateFlow(
        FileShareAccessKeyConfig(
            enabled = settings.getBoolean(FILE_SHARE_ACCESS_KEY_ENABLED, false),
            value = settings.getString(FILE_SHARE_ACCESS_KEY_VALUE, ""),
        )
    )

    /**
     * The key a visitor of a shared link must give, and whether it is asked for.
     */
    val fileShareAccessKeyConfig: StateFlow<FileShareAccessKeyConfig> = _fileShareAccessKeyConfig.asStateFlow()

    private val _fileShareAutoAuthorizeDeviceConnect =
        MutableStateFlow(settings.getBoolean(FILE_SHARE_AUTO_AUTHORIZE, false))

    /**
     * Whether a device asking to connect is let in at once with [fileShareAutoAuthorizeRoleId].
     */
    val fileShareAutoAuthorizeDeviceConnect: StateFlow<Boolean> = _fileShareAutoAuthorizeDeviceConnect.asStateFlow()

    private val _fileShareAutoAuthorizeRoleId = MutableStateFlow(settings.getLongOrNull(FILE_SHARE_AUTO_AUTHORIZE_ROLE))

    /**
     * The device role given to automatically authorized devices; null until one is chosen.
     */
    val fileShareAutoAuthorizeRoleId: StateFlow<Long?> = _fileShareAutoAuthorizeRoleId.asStateFlow()

    private val _fileShareAccountDeviceAutoConnectEnabled =
        MutableStateFlow(settings.getBoolean(FILE_SHARE_ACCOUNT_DEVICE_AUTO_CONNECT, false))

    /**
     * Whether devices signed in to the same account connect without asking.
     */
    val fileShareAccountDeviceAutoConnectEnabled: StateFlow<Boolean> =
        _fileShareAccountDeviceAutoConnectEnabled.asStateFlow()

    private val _remoteOpenConfirmEnabled = MutableStateFlow(settings.getBoolean(REMOTE_OPEN_CONFIRM, true))

    /**
     * Whether a device asking this machine to open a file must be confirmed first.
     */
    val remoteOpenConfirmEnabled: StateFlow<Boolean> = _remoteOpenConfirmEnabled.asStateFlow()

    private val _remoteOpenDownloadDirectory = MutableStateFlow(settings.getString(REMOTE_OPEN_DOWNLOAD_DIRECTORY, ""))

    /**
     * Where remotely opened files are downloaded; blank means the cache folder.
     */
    val remoteOpenDownloadDirectory: StateFlow<String> = _remoteOpenDownloadDirectory.asStateFlow()

    /**
     * Whether the files of allowed link visitors follow changes of the share list.
     */
    val easyFileShareAutoUpdateLinkShareFiles: StateFlow<Boolean> =
        MutableStateFlow(settings.getBoolean(EASY_FILE_SHARE_AUTO_UPDATE_LINK, true)).asStateFlow()

    /**
     * Whether the files pushed to devices follow changes of the share list.
     */
    val easyFileShareAutoUpdateDeviceShareFiles: StateFlow<Boolean> =
        MutableStateFlow(settings.getBoolean(EASY_FILE_SHARE_AUTO_UPDATE_DEVICE, true)).asStateFlow()

    private val _easyFileShareSharePaths = MutableStateFlow(
        settings.getString(EASY_FILE_SHARE_SHARE_PATHS, "").lines().filter { it.isNotBlank() }
    )

    /**
     * Paths that fill the share list in advance, one per line in the store.
     */
    val easyFileShareSharePaths: StateFlow<List<String>> = _easyFileShareSharePaths.asStateFlow()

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

    fun setFileShareEnabled(enabled: Boolean) {
        settings.putBoolean(FILE_SHARE_ENABLED, enabled)
        _fileShareEnabled.value = enabled
    }

    /**
     * Stores [port]; null goes back to the default port.
     */
    fun setFileSharePort(port: Int?) {
        val value = port ?: DEFAULT_FILE_SHARE_PORT
        settings.putInt(FILE_SHARE_PORT, value)
        _fileSharePort.value = value
    }

    fun setFileShareAccessKeyConfig(config: FileShareAccessKeyConfig) {
        settings.putBoolean(FILE_SHARE_ACCESS_KEY_ENABLED, config.enabled)
        settings.putString(FILE_SHARE_ACCESS_KEY_VALUE, config.value)
        _fileShareAccessKeyConfig.value = config
    }

    fun setFileShareAutoAuthorizeDeviceConnect(enabled: Boolean) {
        settings.putBoolean(FILE_SHARE_AUTO_AUTHORIZE, enabled)
        _fileShareAutoAuthorizeDeviceConnect.value = enabled
    }

    fun setFileShareAutoAuthorizeRoleId(roleId: Long) {
        settings.putLong(FILE_SHARE_AUTO_AUTHORIZE_ROLE, roleId)
        _fileShareAutoAuthorizeRoleId.value = roleId
    }

    fun setFileShareAccountDeviceAutoConnectEnabled(enabled: Boolean) {
        settings.putBoolean(FILE_SHARE_ACCOUNT_DEVICE_AUTO_CONNECT, enabled)
        _fileShareAccountDeviceAutoConnectEnabled.value = enabled
    }

    fun setRemoteOpenConfirmEnabled(enabled: Boolean) {
        settings.putBoolean(REMOTE_OPEN_CONFIRM, enabled)
        _remoteOpenConfirmEnabled.value = enabled
    }

    fun setRemoteOpenDownloadDirectory(path: String) {
        settings.putString(REMOTE_OPEN_DOWNLOAD_DIRECTORY, path)
        _remoteOpenDownloadDirectory.value = path
    }

    fun setEasyFileShareSharePaths(paths: List<String>) {
        settings.putString(EASY_FILE_SHARE_SHARE_PATHS, paths.joinToString("\n"))
        _easyFileShareSharePaths.value = paths
    }

    companion object {
        const val AUTO_CAPTURE_LOGS = "settings.app.autoCaptureLogs"
        private const val ROOT_STARTUP_REQUEST = "settings.permission.rootStartupRequest"
        private const val DYNAMIC_COLOR = "settings.appearance.dynamicColor"
        private const val CUSTOM_COLOR = "settings.appearance.customColor"
        private const val SEED_COLOR = "settings.appearance.seedColor"
        private const val APP_LANGUAGE = "settings.appearance.language"
        const val DEFAULT_SEED_COLOR = "#6750A4"
        const val FILE_SHARE_ENABLED = "settings.fileShare.enabled"
        const val FILE_SHARE_PORT = "settings.fileShare.port"
        const val DEFAULT_FILE_SHARE_PORT = 12040
        private const val FILE_SHARE_ACCESS_KEY_ENABLED = "settings.fileShare.accessKey.enabled"
        private const val FILE_SHARE_ACCESS_KEY_VALUE = "settings.fileShare.accessKey.value"
        private const val FILE_SHARE_AUTO_AUTHORIZE = "settings.fileShare.autoAuthorizeDeviceConnect"
        private const val FILE_SHARE_AUTO_AUTHORIZE_ROLE = "settings.fileShare.autoAuthorizeRoleId"
        private const val FILE_SHARE_ACCOUNT_DEVICE_AUTO_CONNECT = "settings.fileShare.accountDeviceAutoConnect"
        private const val REMOTE_OPEN_CONFIRM = "settings.fileShare.remoteOpenConfirm"
        private const val REMOTE_OPEN_DOWNLOAD_DIRECTORY = "settings.fileShare.remoteOpenDownloadDirectory"
        private const val EASY_FILE_SHARE_AUTO_UPDATE_LINK = "settings.easyFileShare.autoUpdateLinkShareFiles"
        private const val EASY_FILE_SHARE_AUTO_UPDATE_DEVICE = "settings.easyFileShare.autoUpdateDeviceShareFiles"
        private const val EASY_FILE_SHARE_SHARE_PATHS = "settings.easyFileShare.sharePaths"
    }
}
