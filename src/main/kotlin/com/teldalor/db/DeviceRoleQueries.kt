/*
 * Reads and writes device roles in SQLite and gives each role the number of permissions linked to
 * it, counted by a correlated subquery on the link table. Because that count depends on the link
 * table, the role queries listen to both tables. A change to either table therefore re-runs them,
 * including delete, which clears a role's links first inside one transaction. boundQuery builds
 * parameterized live queries and is also used by McpTokenQueries.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import com.teldalor.data.device.DeviceRole

internal val DEVICE_ROLE_SCHEMA = listOf(
    """CREATE TABLE IF NOT EXISTS device_role (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
        comment TEXT, sortOrder INTEGER NOT NULL DEFAULT 0)""",
)

/**
 * The fifth column is a COUNT subquery evaluated per role, so the mapper's index 4 gets 0, not
 * null, for a role without links.
 */
private const val ROLE_COLUMNS = """id, name, comment, sortOrder,
    (SELECT COUNT(*) FROM device_role_device_permission l WHERE l.deviceRoleId = device_role.id)"""

class DeviceRoleQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * comment is the only column read without !!, matching the one nullable column in the schema.
     */
    private val mapper: (SqlCursor) -> DeviceRole = {
        DeviceRole(it.getLong(0)!!, it.getString(1)!!, it.getString(2), it.getLong(3)!!, it.getLong(4)!!)
    }

    /**
     * Every role, in their sort order, with the number of its permissions.
     */
    fun selectAll(): Query<DeviceRole> = Query(
        201, arrayOf("device_role", "device_role_device_permission"), driver, "DeviceRole.sq", "selectAll",
        "SELECT $ROLE_COLUMNS FROM device_role ORDER BY sortOrder, id",
        mapper,
    )

    /**
     * The role [id], with the number of its permissions.
     */
    fun selectById(id: Long): Query<DeviceRole> = driver.boundQuery(
        202, "SELECT $ROLE_COLUMNS FROM device_role WHERE id = ?", mapper,
        arrayOf("device_role", "device_role_device_permission"),
    ) { bindLong(0, id) }

    /**
     * The id the newest role was given (read from SQLite's sequence, so any connection sees it).
     */
    fun lastInsertRowId(): Query<Long> = Query(
        203, arrayOf("device_role"), driver, "DeviceRole.sq", "lastInsertRowId",
        "SELECT seq FROM sqlite_sequence WHERE name = 'device_role'",
    ) { it.getLong(0)!! }

    /**
     * Notifies only device_role. lastInsertRowId listens to that table, so this notification also
     * refreshes it. That query reads sqlite_sequence, which keeps the highest id ever handed out.
     */
    fun insert(name: String, comment: String?, sortOrder: Long): QueryResult<Long> =
        driver.execute(204, "INSERT INTO device_role (name, comment, sortOrder) VALUES (?, ?, ?)", 3) {
            bindString(0, name); bindString(1, comment); bindLong(2, sortOrder)
        }.apply { notifyQueries(204) { it("device_role") } }

    fun updateRoleById(name: String, comment: String?, id: Long): QueryResult<Long> =
        driver.execute(205, "UPDATE device_role SET name = ?, comment = ? WHERE id = ?", 3) {
            bindString(0, name); bindString(1, comment); bindLong(2, id)
        }.apply { notifyQueries(205) { it("device_role") } }

    /**
     * Removes the role [id] and its links to permissions; the permissions stay.
     */
    fun delete(id: Long) = transaction {
        // Links are deleted first so no link row is left naming a missing role. The transaction
        // commits both deletes together or rolls both back.
        driver.execute(206, "DELETE FROM device_role_device_permission WHERE deviceRoleId = ?", 1) { bindLong(0, id) }
        driver.execute(207, "DELETE FROM device_role WHERE id = ?", 1) { bindLong(0, id) }
        // One notification after both deletes covers both tables, so listeners see only the final
        // state.
        notifyQueries(207) { it("device_role_device_permission"); it("device_role") }
    }
}

/**
 * A query of [sql] with parameters set by [bind], watching [tables].
 */
internal fun <T : Any> SqlDriver.boundQuery(
    id: Int,
    sql: String,
    mapper: (SqlCursor) -> T,
    tables: Array<String>,
    bind: SqlPreparedStatement.() -> Unit,
): Query<T> = object : Query<T>(mapper) {
    // The parameter count comes from counting the ? marks in sql, so bind must set exactly that
    // many. For example, selectById has one.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>) =
        this@boundQuery.executeQuery(id, sql, mapper, sql.count { it == '?' }, bind)

    // Registering on every table in tables is what makes the query run again when notifyQueries
    // names any of them.
    override fun addListener(listener: Listener) = this@boundQuery.addListener(*tables, listener = listener)
    override fun removeListener(listener: Listener) = this@boundQuery.removeListener(*tables, listener = listener)
}
