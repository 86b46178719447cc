/*
 * Each entry pairs a display label with an endpoint type; All holds null, while the other entries
 * map to Local, Device and Network.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.ui.state.main.SyncEndpointType
import strings.AppStrings

/**
 * Фильтр списка по типу endpoint, участвующего в синхронизации.
 */
internal enum class SyncEndpointFilter(
    val label: String,
    val endpointType: SyncEndpointType?
) {
    All(AppStrings.ui_all, null),
    Local(AppStrings.ui_local, SyncEndpointType.Local),
    Device(AppStrings.ui_equipment, SyncEndpointType.Device),
    Network(AppStrings.ui_network, SyncEndpointType.Network)
}
