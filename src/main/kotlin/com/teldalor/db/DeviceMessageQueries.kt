/*
 * Stores messages between devices in one SQLite table and reads them as observable SQLDelight
 * queries. Every read goes through a private helper that binds Long or String arguments and
 * listens on `device_message`. Every write ends with notifyQueries on that table, so any live
 * query of this class re-runs after an insert, a status change or a deletion. Rows carry two keys:
 * messageId keeps a delivery from being stored twice, and localId breaks ties in the ordering.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.teldalor.service.message.DeviceConversationSummary
import com.teldalor.service.message.DeviceMessageDirection
import com.teldalor.service.message.DeviceMessageStatus
import com.teldalor.service.message.DeviceStoredMessage

/**
 * messageId is UNIQUE, so a repeated delivery is stored once; localId is an AUTOINCREMENT
 * tie-breaker for messages sharing a sentAt. For example, with rows (sentAt 100, localId 7), (100,
 * 5) and (90, 3), selectPage before (100, 7) returns (100, 5) and then (90, 3).
 */
internal val DEVICE_MESSAGE_SCHEMA = listOf(
    """CREATE TABLE IF NOT EXISTS device_message (localId INTEGER PRIMARY KEY AUTOINCREMENT,
        messageId TEXT NOT NULL UNIQUE, peerDeviceId TEXT NOT NULL, sentAt INTEGER NOT NULL,
        direction TEXT NOT NULL, body TEXT NOT NULL, status TEXT NOT NULL)""",
)

/**
 * The messages sent to and received from other devices, one conversation per peer device.
 */
class DeviceMessageQueries(driver: SqlDriver) : TransacterImpl(driver) {
    private val columns = "SELECT messageId, localId, peerDeviceId, sentAt, direction, body, status FROM device_message"

    // Column indexes follow the order of `columns`, with messageId before localId. Direction and
    // status are stored as enum names, and valueOf throws on text that no longer names a constant.
    private val mapper: (SqlCursor) -> DeviceStoredMessage = {
        DeviceStoredMessage(
            it.getString(0)!!, it.getLong(1)!!, it.getString(2)!!, it.getLong(3)!!,
            DeviceMessageDirection.valueOf(it.getString(4)!!), it.getString(5)!!, DeviceMessageStatus.valueOf(it.getString(6)!!),
        )
    }

    private fun <T : Any> query(id: Int, sql: String, mapper: (SqlCursor) -> T, vararg args: Any) = object : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(id, sql, mapper, args.size) {
                // Each argument must be a Long or a String; anything else fails the cast when the
                // query runs.
                args.forEachIndexed { i, value -> if (value is Long) bindLong(i, value) else bindString(i, value as String) }
            }

        override fun addListener(listener: Listener) = driver.addListener("device_message", listener = listener)
        override fun removeListener(listener: Listener) = driver.removeListener("device_message", listener = listener)
    }

    /**
     * Up to [limit] messages with [peerDeviceId] older than ([beforeSentAt], [beforeLocalId]), newest first.
     */
    fun selectPage(peerDeviceId: String, beforeSentAt: Long, beforeLocalId: Long, limit: Long): Query<DeviceStoredMessage> = query(
        1301,
        "$columns WHERE peerDeviceId = ? AND (sentAt < ? OR (sentAt = ? AND localId < ?)) ORDER BY sentAt DESC, localId DESC LIMIT ?",
        mapper, peerDeviceId, beforeSentAt, beforeSentAt, beforeLocalId, limit,
    )

    // messageId is unique, so this yields at most one row.
    fun selectByMessageId(messageId: String): Query<DeviceStoredMessage> =
        query(1302, "$columns WHERE messageId = ?", mapper, messageId)

    /** Per peer: the newest message (SQLite takes the bare columns from the row of MAX) and the count. */
    fun selectSummaries(): Query<DeviceConversationSummary> = query(
        1303,
        "SELECT peerDeviceId, body, MAX(sentAt), COUNT(*) FROM device_message GROUP BY peerDeviceId ORDER BY MAX(sentAt) DESC",
        { DeviceConversationSummary(it.getString(0)!!, it.getString(1)!!, it.getLong(2)!!, it.getLong(3)!!) },
    )

    /** Stores a message; one whose [messageId] is stored already is left as it is. */
    fun insert(messageId: String, peerDeviceId: String, sentAt: Long, direction: DeviceMessageDirection, body: String, status: DeviceMessageStatus) {
        // A message whose messageId is already stored is ignored and keeps its stored status, yet
        // listeners are still notified.
        driver.execute(
            1304,
            "INSERT OR IGNORE INTO device_message (messageId, peerDeviceId, sentAt, direction, body, status) VALUES (?, ?, ?, ?, ?, ?)",
            6,
        ) {
            bindString(0, messageId); bindString(1, peerDeviceId); bindLong(2, sentAt)
            bindString(3, direction.name); bindString(4, body); bindString(5, status.name)
        }
        notifyQueries(1304) { it("device_message") }
    }

    // Matches by the unique messageId; an unknown id updates no row.
    fun updateStatus(messageId: String, status: DeviceMessageStatus) {
        driver.execute(1305, "UPDATE device_message SET status = ? WHERE messageId = ?", 2) { bindString(0, status.name); bindString(1, messageId) }
        notifyQueries(1305) { it("device_message") }
    }

    // Removes the whole conversation with the peer.
    fun deleteByPeer(peerDeviceId: String) {
        driver.execute(1306, "DELETE FROM device_message WHERE peerDeviceId = ?", 1) { bindString(0, peerDeviceId) }
        notifyQueries(1306) { it("device_message") }
    }
}
