/*
 * Opens the app's SQLite database file through SQLDelight's JDBC driver and hands out one query
 * object per group of tables, all built on that same driver. open makes the driver, runs every
 * schema statement through create, and only then wraps the driver, so no query object exists
 * before the statements have run.
 */
package com.teldalor.db

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.teldalor.utils.PathUtils
import java.io.File

/**
 * The app's SQLite database, `teldalor.db` in the data folder. The query classes are written by
 * hand in the shape SQLDelight would generate; [create] makes the tables that are missing.
 */
class TeldaLorDatabase(val driver: SqlDriver) {
    val fileFavoriteQueries = FileFavoriteQueries(driver)
    val fileRecentQueries = FileRecentQueries(driver)
    val fileFilterQueries = FileFilterQueries(driver)
    val fileBookmarkQueries = FileBookmarkQueries(driver)
    val deviceRoleQueries = DeviceRoleQueries(driver)
    val shareHistoryQueries = ShareHistoryQueries(driver)
    val networkQueries = NetworkQueries(driver)
    val devicePermissionQueries = DevicePermissionQueries(driver)
    val deviceReceiveShareQueries = DeviceReceiveShareQueries(driver)
    val deviceRoleDevicePermissionQueries = DeviceRoleDevicePermissionQueries(driver)
    val deviceQueries = DeviceQueries(driver)
    val deviceConnectQueries = DeviceConnectQueries(driver)
    val deviceMessageQueries = DeviceMessageQueries(driver)
    val syncQueries = SyncQueries(driver)
    val mcpTokenQueries = McpTokenQueries(driver)

    companion object {
        fun create(driver: SqlDriver) {
            // Each statement runs with no statement-cache identifier and zero bound parameters, in
            // the order SCHEMA lists them.
            SCHEMA.forEach { driver.execute(null, it, 0) }
        }

        // The empty typed list fixes the element type; the groups are joined in this order, so
        // statements of an earlier group run first.
        private val SCHEMA = listOf<String>() + FILE_SCHEMA + DEVICE_ROLE_SCHEMA + SHARE_HISTORY_SCHEMA + NETWORK_SCHEMA + DEVICE_PERMISSION_SCHEMA + DEVICE_RECEIVE_SHARE_SCHEMA + DEVICE_SCHEMA + DEVICE_MESSAGE_SCHEMA + SYNC_SCHEMA + MCP_TOKEN_SCHEMA

        fun open(file: File = File(PathUtils.getDataPath(), "teldalor.db")): TeldaLorDatabase {
            val driver = JdbcSqliteDriver("jdbc:sqlite:${file.path}")
            create(driver)
            return TeldaLorDatabase(driver)
        }
    }
}
