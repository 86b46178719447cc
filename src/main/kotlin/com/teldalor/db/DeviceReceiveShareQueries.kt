/*
 * Stores the devices that sent files here in one SQLite table, using SQLDelight query objects.
 * Every write goes straight through the driver and then calls notifyQueries with the table name,
 * which is what makes a live selectAll query run again. Reads map each row to SelectAll by column
 * position.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.db.deviceReceiveShare.SelectAll

internal val DEVICE_RECEIVE_SHARE_SCHEMA = listOf(
    """CREATE TABLE IF NOT EXISTS device_receive_share (id TEXT PRIMARY KEY, name TEXT NOT NULL,
        path TEXT NOT NULL DEFAULT '', connectionType TEXT NOT NULL)""",
)

/**
 * The devices that sent files to this one, with their save path and connection type.
 */
class DeviceReceiveShareQueries(driver: SqlDriver) : TransacterImpl(driver) {
    // Columns are read by position, so their order must match the SELECT in selectAll.
    // DeviceConnectType.valueOf throws if the stored text is not an exact constant name; upsert
    // always writes connectionType.name, so rows it writes match.
    private val mapper: (SqlCursor) -> SelectAll = {
        SelectAll(it.getString(0)!!, it.getString(1)!!, it.getString(2)!!, DeviceConnectType.valueOf(it.getString(3)!!))
    }

    fun selectAll(): Query<SelectAll> = Query(
        701, arrayOf("device_receive_share"), driver, "DeviceReceiveShare.sq", "selectAll",
        "SELECT id, name, path, connectionType FROM device_receive_share ORDER BY name", mapper,
    )

    /**
     * Records [id] as a sender, or updates its name, path and connection type.
     */
    fun upsert(id: String, name: String, path: String, connectionType: DeviceConnectType) {
        // ON CONFLICT(id) turns a second send from the same id into an update, so there is at most
        // one row per device. In SQLite, excluded holds the values of the rejected insert.
        driver.execute(
            702,
            """INSERT INTO device_receive_share (id, name, path, connectionType) VALUES (?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET name = excluded.name, path = excluded.path, connectionType = excluded.connectionType""",
            4,
        ) { bindString(0, id); bindString(1, name); bindString(2, path); bindString(3, connectionType.name) }
        notifyQueries(702) { it("device_receive_share") }
    }

    // Changes only the path. An id with no row updates nothing and raises no error, but listeners
    // are still notified.
    fun updatePath(path: String, id: String) {
        driver.execute(703, "UPDATE device_receive_share SET path = ? WHERE id = ?", 2) { bindString(0, path); bindString(1, id) }
        notifyQueries(703) { it("device_receive_share") }
    }

    fun deleteById(id: String) {
        driver.execute(704, "DELETE FROM device_receive_share WHERE id = ?", 1) { bindString(0, id) }
        notifyQueries(704) { it("device_receive_share") }
    }
}
