/*
 * Records file transfers in SQLite and reads them back as FileShareHistory values, optionally
 * filtered by direction and status. The file list is stored as a JSON array through
 * kotlinx.serialization. Enum fields are stored by name, while the write methods take them as
 * plain strings. Writes notify share_history, so a live query from selectByFilter runs again.
 * insert returns the new row id from within its own transaction.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.teldalor.data.file.FileShareHistory
import com.teldalor.data.file.ShareHistoryDirection
import com.teldalor.ui.state.file.FileShareStatus
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal val SHARE_HISTORY_SCHEMA = listOf(
    """CREATE TABLE IF NOT EXISTS share_history (id INTEGER PRIMARY KEY AUTOINCREMENT, direction TEXT NOT NULL,
        deviceId TEXT NOT NULL, deviceName TEXT NOT NULL, deviceAddress TEXT NOT NULL, files TEXT NOT NULL,
        size INTEGER NOT NULL, status TEXT NOT NULL, message TEXT, createdAt INTEGER NOT NULL)""",
)

/**
 * Reads and writes the files column as a JSON array of strings.
 */
private val filesSerializer = ListSerializer(String.serializer())

/**
 * The share history: one row per file transfer of a link-share visitor, its [FileShareHistory.files]
 * kept as a JSON array of paths.
 */
class ShareHistoryQueries(driver: SqlDriver) : TransacterImpl(driver) {
    // direction and status go through valueOf, so a string given to insert or updateStatus that is
    // not an exact constant name makes this mapper throw when the row is read.
    private val mapper: (SqlCursor) -> FileShareHistory = {
        FileShareHistory(
            id = it.getLong(0)!!,
            direction = ShareHistoryDirection.valueOf(it.getString(1)!!),
            deviceId = it.getString(2)!!,
            deviceName = it.getString(3)!!,
            deviceAddress = it.getString(4)!!,
            files = Json.decodeFromString(filesSerializer, it.getString(5)!!),
            size = it.getLong(6)!!,
            status = FileShareStatus.valueOf(it.getString(7)!!),
            message = it.getString(8),
            createdAt = it.getLong(9)!!,
        )
    }

    /**
     * The entries of [direction] with [status], newest first; a null argument does not filter.
     */
    fun selectByFilter(direction: String?, status: String?): Query<FileShareHistory> =
        SelectByFilterQuery(direction, status, mapper)

    /**
     * Adds an entry and gives its id.
     */
    fun insert(
        direction: String, deviceId: String, deviceName: String, deviceAddress: String, files: List<String>,
        size: Long, status: String, message: String?, createdAt: Long,
    ): Long = transactionWithResult {
        driver.execute(
            302,
            """INSERT INTO share_history (direction, deviceId, deviceName, deviceAddress, files, size, status, message, createdAt)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            9,
        ) {
            bindString(0, direction); bindString(1, deviceId); bindString(2, deviceName); bindString(3, deviceAddress)
            // Default Json output is compact, so ["a.txt", "b/c.png"] is stored as
            // ["a.txt","b/c.png"].
            bindString(4, Json.encodeToString(filesSerializer, files)); bindLong(5, size); bindString(6, status)
            bindString(7, message); bindLong(8, createdAt)
        }
        notifyQueries(302) { it("share_history") }
        // The id is read inside the same transaction as the insert, so last_insert_rowid() on this
        // connection still refers to that insert.
        driver.executeQuery(303, "SELECT last_insert_rowid()", { cursor ->
            cursor.next()
            QueryResult.Value(cursor.getLong(0)!!)
        }, 0).value
    }

    // Replaces both status and message. A null message clears any earlier one.
    fun updateStatus(status: String, message: String?, id: Long) {
        driver.execute(304, "UPDATE share_history SET status = ?, message = ? WHERE id = ?", 3) {
            bindString(0, status); bindString(1, message); bindLong(2, id)
        }
        notifyQueries(304) { it("share_history") }
    }

    // Only size changes; status and message stay as they were.
    fun updateSize(size: Long, id: Long) {
        driver.execute(307, "UPDATE share_history SET size = ? WHERE id = ?", 2) {
            bindLong(0, size); bindLong(1, id)
        }
        notifyQueries(307) { it("share_history") }
    }

    fun deleteById(id: Long) {
        driver.execute(305, "DELETE FROM share_history WHERE id = ?", 1) { bindLong(0, id) }
        notifyQueries(305) { it("share_history") }
    }

    // Empties the table. The AUTOINCREMENT sequence is kept, so later ids do not restart.
    fun deleteAll() {
        driver.execute(306, "DELETE FROM share_history", 0)
        notifyQueries(306) { it("share_history") }
    }

    // A Query subclass whose execute binds the two nullable filters each time the query runs. It
    // listens only to share_history, the one table its SQL reads.
    private inner class SelectByFilterQuery<out T : Any>(
        private val direction: String?,
        private val status: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("share_history", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("share_history", listener = listener)
        }

        /**
         * A null filter makes (? IS NULL OR ...) true for every row, and a value keeps only rows
         * equal to it. Rows come newest createdAt first, then higher id.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
            301,
            """SELECT id, direction, deviceId, deviceName, deviceAddress, files, size, status, message, createdAt
                FROM share_history WHERE (? IS NULL OR direction = ?) AND (? IS NULL OR status = ?)
                ORDER BY createdAt DESC, id DESC""",
            mapper,
            4,
        ) {
            // Each filter is bound twice, in the order the ? marks appear: indexes 0 and 1 take
            // direction, and 2 and 3 take status.
            bindString(0, direction); bindString(1, direction); bindString(2, status); bindString(3, status)
        }
    }
}
