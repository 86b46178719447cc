/*
 * Looks up device names for the given ids in the database off the main thread and publishes them
 * into a Compose state as an id-to-name map.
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
    // An empty id set clears the map without running a query.
    if (taskDeviceIds.isEmpty()) {
        persistedDeviceNameById.value = emptyMap()
        return
    }
    val dbRows = withContext(Dispatchers.Default) {
        database.deviceQueries.queryByIds(taskDeviceIds).executeAsListAwait()
    }
    // Ids with no matching row are left out of the map.
    persistedDeviceNameById.value = dbRows.associate { it.id to it.name }
}
