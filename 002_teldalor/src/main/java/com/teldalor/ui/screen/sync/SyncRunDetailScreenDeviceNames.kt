/*
 * Reads devices for the task's IDs from the database off the caller's thread, then stores their
 * names keyed by ID in the given Compose state.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.MutableState
import com.teldalor.db.TeldaLorDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSyncRunDetailDeviceNames(
    taskDeviceIds: Set<String>,
    persistedDeviceNameById: MutableState<Map<String, String>>,
    database: TeldaLorDatabase,
) {
    // With no IDs there is nothing to look up, so the map is reset to empty.
    if (taskDeviceIds.isEmpty()) {
        persistedDeviceNameById.value = emptyMap()
        return
    }
    val dbDevices = withContext(Dispatchers.Default) { loadDbDevices(database, taskDeviceIds) }
    // The state is written only after withContext returns, back on the caller's context.
    persistedDeviceNameById.value = dbDevices.associate { device -> device.id to device.name }
}
