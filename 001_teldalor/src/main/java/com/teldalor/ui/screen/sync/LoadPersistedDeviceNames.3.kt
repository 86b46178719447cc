/*
 * Fetches stored names for the given device ids and puts an id-to-name map in the supplied state.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPersistedDeviceNames(
    taskDeviceIds: Set<String>,
    persistedDeviceNameById: MutableState<Map<String, String>>,
    database: TeldaLorDatabase,
) {
    // With no ids, skips the query and clears the map.
    if (taskDeviceIds.isEmpty()) {
        persistedDeviceNameById.value = emptyMap()
        return
    }
    val dbDevices = withContext(Dispatchers.Default) {
        database.deviceQueries.queryByIds(taskDeviceIds).executeAsListAwait()
    }
    // Ids without a stored row get no entry.
    persistedDeviceNameById.value = dbDevices.associate { it.id to it.name }
}
