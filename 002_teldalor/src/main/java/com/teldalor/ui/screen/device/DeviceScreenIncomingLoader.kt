/*
 * Loads the connected devices off the calling thread and publishes the result into a Compose state
 * holder; load must be called from a coroutine.
 */
package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class DeviceScreenIncomingLoader(
    private val deviceState: DeviceState,
    private val database: TeldaLorDatabase,
    private val incomingConnectedDevices: MutableState<List<Device>>,
) {
    suspend fun load() {
        val devices = withContext(Dispatchers.Default) {
            loadConnectedDevices(deviceState, database)
        }
        // This runs after withContext has returned to the caller's dispatcher, so observers see
        // one finished list.
        incomingConnectedDevices.value = devices
    }
}
