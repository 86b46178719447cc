/*
 * Fetches the stored devices whose ids are in the given set and awaits the query result as a list.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.utils.executeAsListAwait

internal suspend fun loadTaskDevices(
    database: TeldaLorDatabase,
    taskDeviceIds: Set<String>,
): List<Device> = database.deviceQueries.queryByIds(taskDeviceIds).executeAsListAwait()
