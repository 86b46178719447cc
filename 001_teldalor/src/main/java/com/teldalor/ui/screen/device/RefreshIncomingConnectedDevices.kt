/*
 * Reloads the incoming connected devices from the database for the ids in DeviceState and
 * publishes the result to the shared Compose state.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshIncomingConnectedDevices(
    deviceState: DeviceState,
    database: TeldaLorDatabase,
    incomingConnectedDevices: MutableState<List<Device>>,
) {
    // The per-id queries run on Dispatchers.Default. The finished list is written back only after
    // withContext returns to the caller's context.
    val nextIncomingConnectedDevices = withContext(Dispatchers.Default) {
        loadConnectedDevices(
            deviceState = deviceState,
            database = database,
        )
    }
    DeviceScreen.Content.writeIncomingConnectedDevices(
        incomingConnectedDevices = incomingConnectedDevices,
        nextIncomingConnectedDevices = nextIncomingConnectedDevices,
    )
}
