/*
 * Stores MCP tokens in SQLite, keyed by a lookup id, with a name, comma-separated scopes, a secret
 * hash and an enabled flag. Each write runs through the driver and notifies listeners of mcp_token
 * before returning the driver's QueryResult. selectById uses boundQuery, so its single parameter
 * is counted from the SQL.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

internal val MCP_TOKEN_SCHEMA = listOf(
    """CREATE TABLE IF NOT EXISTS mcp_token (lookupId TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL,
        scopes TEXT NOT NULL, secretHash TEXT NOT NULL, enabled INTEGER NOT NULL, createdAt INTEGER NOT NULL)""",
)

/** One stored MCP token: its scopes as comma-separated names and the SHA-256 hash of its secret. */
data class McpTokenRow(
    val lookupId: String,
    val name: String,
    val scopes: String,
    val secretHash: String,
    val enabled: Boolean,
)

class McpTokenQueries(driver: SqlDriver) : TransacterImpl(driver) {
    // enabled reads as true for any non-zero value, while updateEnabled writes only 0 or 1.
    // createdAt is not selected, so McpTokenRow carries no timestamp.
    private val mapper: (app.cash.sqldelight.db.SqlCursor) -> McpTokenRow = {
        McpTokenRow(it.getString(0)!!, it.getString(1)!!, it.getString(2)!!, it.getString(3)!!, it.getLong(4)!! != 0L)
    }

    // Oldest token first, with lookupId ordering tokens that share a createdAt.
    fun selectAll(): Query<McpTokenRow> = Query(
        1601, arrayOf("mcp_token"), driver, "McpToken.sq", "selectAll",
        "SELECT lookupId, name, scopes, secretHash, enabled FROM mcp_token ORDER BY createdAt, lookupId",
        mapper,
    )

    fun selectById(lookupId: String): Query<McpTokenRow> = driver.boundQuery(
        1602, "SELECT lookupId, name, scopes, secretHash, enabled FROM mcp_token WHERE lookupId = ?",
        mapper, arrayOf("mcp_token"),
    ) { bindString(0, lookupId) }

    // A new token always starts enabled through the literal 1 in the SQL. A lookupId already in
    // the table fails on the primary key.
    fun insert(lookupId: String, name: String, scopes: String, secretHash: String, createdAt: Long): QueryResult<Long> =
        driver.execute(1603, "INSERT INTO mcp_token (lookupId, name, scopes, secretHash, enabled, createdAt) VALUES (?, ?, ?, ?, 1, ?)", 5) {
            bindString(0, lookupId); bindString(1, name); bindString(2, scopes); bindString(3, secretHash); bindLong(4, createdAt)
        }.apply { notifyQueries(1603) { it("mcp_token") } }

    // Each update method changes one column of the row with lookupId. An unknown lookupId changes
    // no row, but listeners are still notified.
    fun updateName(name: String, lookupId: String): QueryResult<Long> =
        driver.execute(1604, "UPDATE mcp_token SET name = ? WHERE lookupId = ?", 2) { bindString(0, name); bindString(1, lookupId) }
            .apply { notifyQueries(1604) { it("mcp_token") } }

    fun updateScopes(scopes: String, lookupId: String): QueryResult<Long> =
        driver.execute(1605, "UPDATE mcp_token SET scopes = ? WHERE lookupId = ?", 2) { bindString(0, scopes); bindString(1, lookupId) }
            .apply { notifyQueries(1605) { it("mcp_token") } }

    fun updateEnabled(enabled: Boolean, lookupId: String): QueryResult<Long> =
        driver.execute(1606, "UPDATE mcp_token SET enabled = ? WHERE lookupId = ?", 2) { bindLong(0, if (enabled) 1L else 0L); bindString(1, lookupId) }
            .apply { notifyQueries(1606) { it("mcp_token") } }

    // The value is stored as given; no hashing happens here. Name, scopes and enabled stay as they
    // were.
    fun updateSecretHash(secretHash: String, lookupId: String): QueryResult<Long> =
        driver.execute(1607, "UPDATE mcp_token SET secretHash = ? WHERE lookupId = ?", 2) { bindString(0, secretHash); bindString(1, lookupId) }
            .apply { notifyQueries(1607) { it("mcp_token") } }

    fun delete(lookupId: String): QueryResult<Long> =
        driver.execute(1609, "DELETE FROM mcp_token WHERE lookupId = ?", 1) { bindString(0, lookupId) }
            .apply { notifyQueries(1609) { it("mcp_token") } }
}
