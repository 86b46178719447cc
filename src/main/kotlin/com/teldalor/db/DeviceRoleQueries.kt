package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.teldalor.data.device.DeviceRole

internal val DEVICE_ROLE_SCHEMA = listOf(
    """CREATE TABLE IF NOT EXISTS device_role (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
        comment TEXT, sortOrder INTEGER NOT NULL DEFAULT 0)""",
)

class DeviceRoleQueries(driver: SqlDriver) : TransacterImpl(driver) {
    private val mapper: (SqlCursor) -> DeviceRole = {
        DeviceRole(it.getLong(0)!!, it.getString(1)!!, it.getString(2), it.getLong(3)!!)
    }

    /**
     * Every role, in their sort order.
     */
    fun selectAll(): Query<DeviceRole> = Query(
        201, arrayOf("device_role"), driver, "DeviceRole.sq", "selectAll",
        "SELECT id, name, comment, sortOrder FROM device_role ORDER BY sortOrder, id",
        mapper,
    )
}
