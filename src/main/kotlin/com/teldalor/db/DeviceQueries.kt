/*
 * Persists paired devices and the per-side connection rows of each pairing in SQLite, and exposes
 * them as SQLDelight queries. Reads go through a private select helper that binds Long and String
 * arguments and registers listeners on the tables it names. Writes run driver.execute and then
 * notifyQueries on the table they changed, so live queries refresh. A device has one device row
 * and up to two device_connect rows, one per category, keyed by (deviceId, category).
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * device_connect has no foreign key to device, so its rows outlive a device removed by
 * DeviceQueries.deleteById. roleId defaults to -1 when an insert omits it, and token is not
 * unique.
 */
internal val DEVICE_SCHEMA = listOf(
    "CREATE TABLE IF NOT EXISTS device (id TEXT PRIMARY KEY, name TEXT NOT NULL, type TEXT NOT NULL DEFAULT 'JVM')",
    """CREATE TABLE IF NOT EXISTS device_connect (deviceId TEXT NOT NULL, category TEXT NOT NULL,
        connectType TEXT NOT NULL, roleId INTEGER NOT NULL DEFAULT -1, token TEXT, fingerprint TEXT,
        PRIMARY KEY (deviceId, category))""",
)

/**
 * Another instance this one has paired with, either way.
 */
data class Device(val id: String, val name: String, val type: String)

/**
 * One side of a pairing: [category] `SERVER` is what the peer may do here (its [roleId] and the
 * [token] we gave it), `CLIENT` how we reach the peer (the token it gave us). [connectType] is a
 * [com.teldalor.data.main.device.DeviceConnectType] name; [fingerprint] the peer's certificate.
 */
data class DeviceConnect(
    val deviceId: String,
    val category: String,
    val connectType: String,
    val roleId: Long,
    val token: String?,
    val fingerprint: String?,
)

/**
 * An access row joined with its device's [name].
 */
data class DeviceAccess(val deviceId: String, val name: String, val category: String, val connectType: String, val roleId: Long)

/**
 * A query of [sql] with one bound value per [args] entry (String or Long).
 */
private fun <T : Any> SqlDriver.select(id: Int?, tables: Array<String>, sql: String, mapper: (SqlCursor) -> T, vararg args: Any?) =
    object : Query<T>(mapper) {
        // Binds args in order, so their sequence must match the ? placeholders in sql.
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            executeQuery(id, sql, mapper, args.size) { bindAll(args) }

        // Listening on every table in tables lets a join such as selectAccess re-run when either
        // table changes.
        override fun addListener(listener: Listener) = addListener(*tables, listener = listener)
        override fun removeListener(listener: Listener) = removeListener(*tables, listener = listener)
    }

/**
 * Long values bind as integers and everything else is cast to String?, so null binds SQL NULL
 * while an Int or a Boolean would throw ClassCastException.
 */
private fun SqlPreparedStatement.bindAll(args: Array<out Any?>) = args.forEachIndexed { i, value ->
    when (value) {
        is Long -> bindLong(i, value)
        else -> bindString(i, value as String?)
    }
}

/**
 * Reads and writes the device table; queries that return several rows order them by name.
 */
class DeviceQueries(driver: SqlDriver) : TransacterImpl(driver) {
    private val mapper: (SqlCursor) -> Device = { Device(it.getString(0)!!, it.getString(1)!!, it.getString(2)!!) }

    /**
     * id is the primary key, so at most one row comes back.
     */
    fun queryById(id: String): Query<Device> =
        driver.select(601, arrayOf("device"), "SELECT id, name, type FROM device WHERE id = ?", mapper, id)

    /** The devices among [ids]; an id with no row has none. The statement varies with the count, so it is not cached. */
    fun queryByIds(ids: Collection<String>): Query<Device> = driver.select(
        null, arrayOf("device"), "SELECT id, name, type FROM device WHERE id IN (${ids.joinToString { "?" }}) ORDER BY name",
        mapper, *ids.toTypedArray(),
    )

    fun selectAll(): Query<Device> = driver.select(602, arrayOf("device"), "SELECT id, name, type FROM device ORDER BY name", mapper)

    fun upsert(id: String, name: String, type: String) {
        // On an existing id, name and type are updated in place.
        driver.execute(603, "INSERT INTO device (id, name, type) VALUES (?, ?, ?) ON CONFLICT(id) DO UPDATE SET name = excluded.name, type = excluded.type", 3) {
            bindAll(arrayOf<Any?>(id, name, type))
        }
        notifyQueries(603) { it("device") }
    }

    fun updateName(name: String, id: String) {
        // Binds name and then id, matching the order of the SET and WHERE placeholders.
        driver.execute(605, "UPDATE device SET name = ? WHERE id = ?", 2) { bindAll(arrayOf<Any?>(name, id)) }
        notifyQueries(605) { it("device") }
    }

    fun deleteById(id: String) {
        // Only the device row goes; its device_connect rows stay, and selectAccess leaves them out
        // because its inner join needs the device.
        driver.execute(604, "DELETE FROM device WHERE id = ?", 1) { bindString(0, id) }
        notifyQueries(604) { it("device") }
    }
}

/**
 * Reads and writes device_connect, one row per (deviceId, category) side of a pairing.
 */
class DeviceConnectQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * token and fingerprint are the only nullable columns read; the others are NOT NULL in the
     * schema.
     */
    private val mapper: (SqlCursor) -> DeviceConnect = {
        DeviceConnect(it.getString(0)!!, it.getString(1)!!, it.getString(2)!!, it.getLong(3)!!, it.getString(4), it.getString(5))
    }
    private val columns = "SELECT deviceId, category, connectType, roleId, token, fingerprint FROM device_connect"

    /**
     * At most one row comes back, since (deviceId, category) is the primary key.
     */
    fun select(deviceId: String, category: String): Query<DeviceConnect> =
        driver.select(611, arrayOf("device_connect"), "$columns WHERE deviceId = ? AND category = ?", mapper, deviceId, category)

    /**
     * token carries no unique constraint, so more than one row can match.
     */
    fun selectByToken(token: String, category: String): Query<DeviceConnect> =
        driver.select(612, arrayOf("device_connect"), "$columns WHERE token = ? AND category = ?", mapper, token, category)

    fun upsert(deviceId: String, category: String, connectType: String, roleId: Long, token: String?, fingerprint: String?) {
        // Creates one side or overwrites it in full: on a conflicting pair, connectType, roleId,
        // token and fingerprint all take the new values, nulls included.
        driver.execute(
            613,
            """INSERT INTO device_connect (deviceId, category, connectType, roleId, token, fingerprint) VALUES (?, ?, ?, ?, ?, ?)
                ON CONFLICT(deviceId, category) DO UPDATE SET connectType = excluded.connectType, roleId = excluded.roleId,
                token = excluded.token, fingerprint = excluded.fingerprint""",
            6,
        ) { bindAll(arrayOf<Any?>(deviceId, category, connectType, roleId, token, fingerprint)) }
        notifyQueries(613) { it("device_connect") }
    }

    /** Every access row with its device's name, by name. */
    fun selectAccess(): Query<DeviceAccess> = driver.select(
        617, arrayOf("device_connect", "device"),
        "SELECT c.deviceId, d.name, c.category, c.connectType, c.roleId FROM device_connect c JOIN device d ON d.id = c.deviceId ORDER BY d.name",
        { DeviceAccess(it.getString(0)!!, it.getString(1)!!, it.getString(2)!!, it.getString(3)!!, it.getLong(4)!!) },
    )

    /** Sets the connect type and role of one side, keeping its token and fingerprint. */
    fun upsertAccess(deviceId: String, category: String, connectType: String, roleId: Long) {
        // A new row gets a NULL token and fingerprint, while an existing one keeps them. For
        // example, a SERVER side holding token t set to REJECTED with roleId 3 still holds t
        // afterwards.
        driver.execute(
            618,
            """INSERT INTO device_connect (deviceId, category, connectType, roleId) VALUES (?, ?, ?, ?)
                ON CONFLICT(deviceId, category) DO UPDATE SET connectType = excluded.connectType, roleId = excluded.roleId""",
            4,
        ) { bindAll(arrayOf<Any?>(deviceId, category, connectType, roleId)) }
        notifyQueries(618) { it("device_connect") }
    }

    fun updateToken(deviceId: String, category: String, token: String?) {
        // Updates only an existing side; with no matching row nothing is written.
        driver.execute(614, "UPDATE device_connect SET token = ? WHERE deviceId = ? AND category = ?", 3) {
            bindAll(arrayOf<Any?>(token, deviceId, category))
        }
        notifyQueries(614) { it("device_connect") }
    }

    fun updateRoleId(deviceId: String, category: String, roleId: Long) {
        // Like updateToken, this never creates a side.
        driver.execute(615, "UPDATE device_connect SET roleId = ? WHERE deviceId = ? AND category = ?", 3) {
            bindAll(arrayOf<Any?>(roleId, deviceId, category))
        }
        notifyQueries(615) { it("device_connect") }
    }

    fun deleteById(id: String) {
        // Removes both categories of the device, leaving the device row itself.
        driver.execute(616, "DELETE FROM device_connect WHERE deviceId = ?", 1) { bindString(0, id) }
        notifyQueries(616) { it("device_connect") }
    }

    /** Deletes one side's access row of the device. */
    fun deleteByIdAndCategory(id: String, category: String) {
        driver.execute(619, "DELETE FROM device_connect WHERE deviceId = ? AND category = ?", 2) {
            bindString(0, id); bindString(1, category)
        }
        notifyQueries(619) { it("device_connect") }
    }
}
