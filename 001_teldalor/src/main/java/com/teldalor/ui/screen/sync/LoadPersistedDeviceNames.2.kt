/*
 * Fills a Compose state with a map from device id to stored device name for the given ids, running
 * the database lookup on the Default dispatcher.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPersistedDeviceNames(
    taskDeviceIds: Set<String>,
    persistedDeviceNameById: MutableState<Map<String, String>>,
    database: TeldaLorDatabase
) {
    // An empty id set clears the map without querying.
    if (taskDeviceIds.isEmpty()) {
        persistedDeviceNameById.value = emptyMap()
        return
    }
    val loaded = withContext(Dispatchers.Default) {
        dbDevicesQuery(database = database, taskDeviceIds = taskDeviceIds)
    }.associate { it.id to it.name }
    persistedDeviceNameById.value = loaded
}
