package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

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
        override fun <R> execute(mapper: (SqlCursor) -> app.cash.sqldelight.db.QueryResult<R>) = driver.executeQuery(
            501,
            """SELECT p.id, p.path, p.comment, p.useAll, p.read, p.write, p.remove, p.rename FROM device_permission p
                JOIN device_role_device_permission l ON l.devicePermissionId = p.id WHERE l.deviceRoleId = ? ORDER BY p.id""",
            mapper, 1,
        ) { bindLong(0, roleId) }

        override fun addListener(listener: Listener) = driver.addListener("device_permission", "device_role_device_permission", listener = listener)
        override fun removeListener(listener: Listener) = driver.removeListener("device_permission", "device_role_device_permission", listener = listener)
    }
}
