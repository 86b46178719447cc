/*
 * Reloads the device list on demand by passing the database, the selected device type, the search
 * text and the list state to refreshDevices.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState

import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.data.main.device.DeviceType

import kotlinx.coroutines.CoroutineScope

internal class RefreshDevicesAction(
    private val database: TeldaLorDatabase,
    private val deviceTypeState: MutableState<DeviceType>,
    private val searchQueryState: MutableState<String>,
    private val devicesState: MutableState<List<Device>>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The state holders are passed rather than their values, so refreshDevices can read the
     * current type and query.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        refreshDevices(
            database = database,
            deviceTypeState = deviceTypeState,
            searchQueryState = searchQueryState,
            devicesState = devicesState,
        )
    }
}
