package com.teldalor.data.file

import com.teldalor.data.main.device.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.file.FileShareStatus
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The share history kept in the database. The link-share server records each visitor's download
 * ([ShareHistoryDirection.OUTGOING]) and upload ([ShareHistoryDirection.INCOMING]) with [add] and
 * sets how it ended with [update].
 */
class ShareHistoryStore(private val database: TeldaLorDatabase) {
    /**
     * The entries of [direction] with [status], newest first; null takes every direction or status.
     */
    suspend fun query(direction: ShareHistoryDirection?, status: FileShareStatus?): List<FileShareHistory> =
        database.shareHistoryQueries.selectByFilter(direction?.name, status?.name).executeAsListAwait()

    /**
     * Records [files] (local paths, [size] bytes in all) going [direction] to or from [device]; gives the entry's id.
     */
    suspend fun add(
        direction: ShareHistoryDirection,
        device: Device,
        files: List<String>,
        size: Long,
        status: FileShareStatus,
        message: String? = null,
    ): Long = withContext(Dispatchers.IO) {
        database.shareHistoryQueries.insert(
            direction.name, device.id, device.name, device.address, files, size, status.name, message,
            System.currentTimeMillis(),
        )
    }

    /**
     * Sets the [status] of entry [id], with [message] telling why it failed, and its [size] once known.
     */
    suspend fun update(id: Long, status: FileShareStatus, message: String? = null, size: Long? = null) = withContext(Dispatchers.IO) {
        database.shareHistoryQueries.updateStatus(status.name, message, id)
        size?.let { database.shareHistoryQueries.updateSize(it, id) }
    }

    suspend fun delete(id: Long) = withContext(Dispatchers.IO) {
        database.shareHistoryQueries.deleteById(id)
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        database.shareHistoryQueries.deleteAll()
    }
}
