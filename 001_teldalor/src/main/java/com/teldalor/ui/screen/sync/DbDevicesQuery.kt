/*
 * Fetches, suspending until done, the stored device rows whose ids appear in the given id set.
 */
package com.teldalor.ui.screen.sync

import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.utils.executeAsListAwait

internal suspend fun dbDevicesQuery(
    database: TeldaLorDatabase,
    taskDeviceIds: Set<String>
): List<Device> = database.deviceQueries.queryByIds(taskDeviceIds).executeAsListAwait()
