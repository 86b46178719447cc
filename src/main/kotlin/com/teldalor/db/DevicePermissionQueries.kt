/*
 * Persists path permissions and the links that attach them to roles, in two SQLite tables joined
 * by permission id. DevicePermissionQueries reads and writes permission rows and reads role
 * membership through the link table; DeviceRoleDevicePermissionQueries manages only the link rows.
 * Flags are kept as 0/1 integers, written with bindBoolean and read back as non-zero tests. Each
 * write notifies the tables it touches, so queries listening on them re-run.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The link table's composite primary key allows each role-permission pair once. No foreign keys
 * are declared, so delete removes a permission's links by hand.
 */
internal val DEVICE_PERMISSION_SCHEMA = listOf(
    """CREATE TABLE IF NOT EXISTS device_permission (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL,
        comment TEXT, useAll INTEGER NOT NULL DEFAULT 0, read INTEGER NOT NULL DEFAULT 0, write INTEGER NOT NULL DEFAULT 0,
        remove INTEGER NOT NULL DEFAULT 0, rename INTEGER NOT NULL DEFAULT 0)""",
    """CREATE TABLE IF NOT EXISTS device_role_device_permission (deviceRoleId INTEGER NOT NULL,
        devicePermissionId INTEGER NOT NULL, PRIMARY KEY (deviceRoleId, devicePermissionId))""",
)

/**
 * A folder and what a device may do below it: everything ([useAll]), or read, write, remove, rename.
 */
data class DevicePermission(
    val id: Long,
    val path: String,
    val comment: String?,
    val useAll: Boolean,
    val read: Boolean,
    val write: Boolean,
    val remove: Boolean,
    val rename: Boolean,
)

/**
 * The path permissions that roles are made of.
 */
class DevicePermissionQueries(driver: SqlDriver) : TransacterImpl(driver) {
    // Indexes follow the SELECT lists of selectByRoleId and selectAll, which both give id, path
    // and comment, then the five flags; comment is the only nullable column.
    private val mapper: (SqlCursor) -> DevicePermission = {
        DevicePermission(
            it.getLong(0)!!, it.getString(1)!!, it.getString(2), it.getLong(3)!! != 0L, it.getLong(4)!! != 0L,
            it.getLong(5)!! != 0L, it.getLong(6)!! != 0L, it.getLong(7)!! != 0L,
        )
    }

    /**
     * The permissions of the role [roleId].
     */
    fun selectByRoleId(roleId: Long): Query<DevicePermission> = object : Query<DevicePermission>(mapper) {
        // The join through the link table returns only permissions linked to roleId, ordered by
        // id; a role with no links yields an empty list.
        override fun <R> execute(mapper: (SqlCursor) -> app.cash.sqldelight.db.QueryResult<R>) = driver.executeQuery(
            501,
            """SELECT p.id, p.path, p.comment, p.useAll, p.read, p.write, p.remove, p.rename FROM device_permission p
                JOIN device_role_device_permission l ON l.devicePermissionId = p.id WHERE l.deviceRoleId = ? ORDER BY p.id""",
            mapper, 1,
        ) { bindLong(0, roleId) }

        // Listening on both tables makes both editing a permission and changing a role's links
        // re-run this query.
        override fun addListener(listener: Listener) = driver.addListener("device_permission", "device_role_device_permission", listener = listener)
        override fun removeListener(listener: Listener) = driver.removeListener("device_permission", "device_role_device_permission", listener = listener)
    }

    /**
     * Every permission, oldest first.
     */
    fun selectAll(): Query<DevicePermission> = Query(
        502, arrayOf("device_permission"), driver, "DevicePermission.sq", "selectAll",
        "SELECT id, path, comment, useAll, read, write, remove, rename FROM device_permission ORDER BY id",
        mapper,
    )

    /**
     * Saves a new permission on [path] with the given flags and gives its id.
     */
    fun insert(
        path: String, comment: String?, useAll: Boolean, read: Boolean, write: Boolean, remove: Boolean, rename: Boolean,
    ): Long = transactionWithResult {
        driver.execute(
            503,
            "INSERT INTO device_permission (path, comment, useAll, read, write, remove, rename) VALUES (?, ?, ?, ?, ?, ?, ?)",
            7,
        ) {
            // A null comment binds SQL NULL through bindString.
            bindString(0, path); bindString(1, comment); bindBoolean(2, useAll); bindBoolean(3, read)
            bindBoolean(4, write); bindBoolean(5, remove); bindBoolean(6, rename)
        }
        notifyQueries(503) { it("device_permission") }
        // Inside the same transaction, last_insert_rowid() gives the id SQLite assigned to the row
        // just inserted on this connection, for example 12 when the highest id ever used was 11.
        driver.executeQuery(504, "SELECT last_insert_rowid()", { cursor ->
            cursor.next()
            QueryResult.Value(cursor.getLong(0)!!)
        }, 0).value
    }

    /**
     * Writes [permission] over the row of its id.
     */
    fun update(permission: DevicePermission) {
        // Matches by id only, so an id with no row updates nothing; all seven columns are
        // rewritten, so every field of the permission must be set.
        driver.execute(
            505,
            "UPDATE device_permission SET path = ?, comment = ?, useAll = ?, read = ?, write = ?, remove = ?, rename = ? WHERE id = ?",
            8,
        ) {
            bindString(0, permission.path); bindString(1, permission.comment); bindBoolean(2, permission.useAll)
            bindBoolean(3, permission.read); bindBoolean(4, permission.write); bindBoolean(5, permission.remove)
            bindBoolean(6, permission.rename); bindLong(7, permission.id)
        }
        notifyQueries(505) { it("device_permission") }
    }

    /**
     * Removes the permission [id] and takes it out of every role.
     */
    fun delete(id: Long) = transaction {
        // Link rows go first, and both deletes share one transaction, so no role is left referring
        // to a removed permission id.
        driver.execute(506, "DELETE FROM device_role_device_permission WHERE devicePermissionId = ?", 1) { bindLong(0, id) }
        driver.execute(507, "DELETE FROM device_permission WHERE id = ?", 1) { bindLong(0, id) }
        // Both tables are notified, which covers selectByRoleId as well as selectAll.
        notifyQueries(507) { it("device_role_device_permission"); it("device_permission") }
    }
}

/**
 * Which permissions each role holds (table `device_role_device_permission`).
 */
class DeviceRoleDevicePermissionQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * The ids of the permissions of the role [roleId].
     */
    fun queryDevicePermissionIdByRoleId(roleId: Long): Query<Long> = driver.boundQuery(
        508, "SELECT devicePermissionId FROM device_role_device_permission WHERE deviceRoleId = ? ORDER BY devicePermissionId",
        { it.getLong(0)!! }, arrayOf("device_role_device_permission"),
    ) { bindLong(0, roleId) }

    /**
     * How many permissions the role [roleId] holds.
     */
    fun queryCountByDeviceRoleId(roleId: Long): Query<Long> = driver.boundQuery(
        509, "SELECT COUNT(*) FROM device_role_device_permission WHERE deviceRoleId = ?",
        { it.getLong(0)!! }, arrayOf("device_role_device_permission"),
    ) { bindLong(0, roleId) }

    /**
     * The composite primary key plus OR IGNORE makes a repeated pair a no-op. The result is the
     * driver's count of changed rows, which is 0 in that case.
     */
    fun insert(deviceRoleId: Long, devicePermissionId: Long): QueryResult<Long> = driver.execute(
        510, "INSERT OR IGNORE INTO device_role_device_permission (deviceRoleId, devicePermissionId) VALUES (?, ?)", 2,
    ) { bindLong(0, deviceRoleId); bindLong(1, devicePermissionId) }.apply { notifyQueries(510) { it("device_role_device_permission") } }

    /**
     * Takes the permissions [permissionIds] out of the role [deviceRoleId].
     */
    fun deleteByRoleIdAndDevicePermissionIds(deviceRoleId: Long, permissionIds: Collection<Long>): QueryResult<Long> =
        driver.execute(
            null,
            "DELETE FROM device_role_device_permission WHERE deviceRoleId = ? AND devicePermissionId IN " +
                permissionIds.joinToString(", ", "(", ")") { "?" },
            1 + permissionIds.size,
        ) {
            // The IN list has one placeholder per id, so the statement text varies with the count
            // and is passed with a null identifier. For ids [4, 9] the SQL ends `IN (?, ?)`, with
            // 4 and 9 bound at indexes 1 and 2.
            bindLong(0, deviceRoleId)
            permissionIds.forEachIndexed { i, id -> bindLong(i + 1, id) }
        }.apply { notifyQueries(511) { it("device_role_device_permission") } }
}
