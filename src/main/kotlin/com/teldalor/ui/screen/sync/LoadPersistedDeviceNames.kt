/*
 * Looks up the names of the devices referenced by sync tasks and publishes them into a Compose
 * state as an id-to-name map.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPersistedDeviceNames(
    taskDeviceIds: Set<String>,
    persistedDeviceNameByIdState: MutableState<Map<String, String>>,
    database: TeldaLorDatabase,
) {
    // An empty id set skips the database and still resets the state to an empty map.
    if (taskDeviceIds.isEmpty()) {
        persistedDeviceNameByIdState.value = emptyMap()
        return
    }

    // The query runs on Dispatchers.Default, and ids with no stored device simply get no map
    // entry.
    val dbDevices = withContext(Dispatchers.Default) {
        database.deviceQueries
            .queryByIds(taskDeviceIds)
            .executeAsListAwait()
    }.associate { device ->
        device.id to device.name
    }

    persistedDeviceNameByIdState.value = dbDevices
}
