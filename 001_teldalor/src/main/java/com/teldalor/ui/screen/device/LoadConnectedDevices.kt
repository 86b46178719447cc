/*
 * Looks up the stored Device for each remote connection id held in DeviceState, using one database
 * query per id and keeping the order of the keys.
 */
package com.teldalor.ui.screen.device

import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.utils.executeAsOneOrNullAwait

internal suspend fun loadConnectedDevices(
    deviceState: DeviceState,
    database: TeldaLorDatabase,
): List<Device> {
    // The keys are copied into a list first, so the loop works on a snapshot that later map
    // changes cannot alter.
    val connectedIds = deviceState.remoteDeviceConnections.keys.toList()
    val list = ArrayList<Device>()
    var index = 0
    while (index < connectedIds.size) {
        val id = connectedIds[index]
        val device = database.deviceQueries.queryById(id).executeAsOneOrNullAwait()
        // Ids without a stored device are skipped
        if (device != null) {
            list += device
        }
        index += 1
    }
    return list
}
