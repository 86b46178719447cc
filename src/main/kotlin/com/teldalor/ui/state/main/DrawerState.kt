/*
 * Keeps five on/off view choices as state flows. Each flow is read from the settings store once at
 * construction, with its own default. Each update writes the store and then the flow, so the two
 * agree after the call.
 */
package com.teldalor.ui.state.main

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Which sections the navigation drawer shows and whether files are shown as a grid, kept in the
 * settings store (Page settings).
 */
class DrawerState(private val settings: Settings) {
    /**
     * The store is read only here, so later writes to the same key made elsewhere do not reach the
     * flow.
     */
    private fun flag(key: String, default: Boolean) = MutableStateFlow(settings.getBoolean(key, default))

    private val _showDevice = flag(SHOW_DEVICE, true)
    val showDevice: StateFlow<Boolean> = _showDevice.asStateFlow()

    private val _showNetwork = flag(SHOW_NETWORK, true)
    val showNetwork: StateFlow<Boolean> = _showNetwork.asStateFlow()

    private val _showSync = flag(SHOW_SYNC, true)
    val showSync: StateFlow<Boolean> = _showSync.asStateFlow()

    private val _showWebRtc = flag(SHOW_WEB_RTC, true)
    val showWebRtc: StateFlow<Boolean> = _showWebRtc.asStateFlow()

    /**
     * Off by default, unlike the four drawer sections, which start shown.
     */
    private val _fileGridView = flag(FILE_GRID_VIEW, false)
    val fileGridView: StateFlow<Boolean> = _fileGridView.asStateFlow()

    /**
     * The store is written first, so collectors woken by the new value find it already saved.
     */
    private fun update(flow: MutableStateFlow<Boolean>, key: String, value: Boolean) {
        settings.putBoolean(key, value)
        flow.value = value
    }

    fun updateShowDevice(value: Boolean) = update(_showDevice, SHOW_DEVICE, value)
    fun updateShowNetwork(value: Boolean) = update(_showNetwork, SHOW_NETWORK, value)
    fun updateShowSync(value: Boolean) = update(_showSync, SHOW_SYNC, value)
    fun updateShowWebRtc(value: Boolean) = update(_showWebRtc, SHOW_WEB_RTC, value)
    fun updateFileGridView(value: Boolean) = update(_fileGridView, FILE_GRID_VIEW, value)

    private companion object {
        const val SHOW_DEVICE = "settings.drawer.showDevice"
        const val SHOW_NETWORK = "settings.drawer.showNetwork"
        const val SHOW_SYNC = "settings.drawer.showSync"
        const val SHOW_WEB_RTC = "settings.drawer.showWebRtc"
        // This key sits under the file prefix, not the drawer one.
        const val FILE_GRID_VIEW = "settings.file.gridView"
    }
}
