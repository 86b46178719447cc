/*
 * Refreshes a state map from device id to name for the given ids, running the query on the default
 * dispatcher.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPersistedDeviceNames(
    taskDeviceIds: Set<String>,
    persistedDeviceNameById: MutableState<Map<String, String>>,
    database: TeldaLorDatabase,
) {
    // Empty ids clear the map and skip the query.
    if (taskDeviceIds.isEmpty()) {
        persistedDeviceNameById.value = emptyMap()
        return
    }
    val dbDevices = withContext(Dispatchers.Default) {
        loadTaskDevices(database, taskDeviceIds)
    }
    // Ids with no stored device get no entry.
    persistedDeviceNameById.value = dbDevices.associate { it.id to it.name }
}
