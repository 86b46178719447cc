/*
 * Saves network storages in one SQLite table and turns each row back into a Network. The nested
 * extras object is written and read as JSON by the same Json instance. A private binder fills the
 * eight shared columns for both insert and update, which is why update binds the id at index 8.
 * insert runs the write and the id lookup in one transaction, so the returned id belongs to the
 * row it wrote.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkDriveExtras
import kotlinx.serialization.json.Json

internal val NETWORK_SCHEMA = listOf(
    """CREATE TABLE IF NOT EXISTS network (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
        pathSeparator TEXT NOT NULL, protocol TEXT NOT NULL, host TEXT NOT NULL, username TEXT NOT NULL,
        password TEXT NOT NULL, pinned INTEGER NOT NULL, extras TEXT NOT NULL)""",
)

/**
 * ignoreUnknownKeys lets extras JSON that holds fields NetworkDriveExtras does not declare still
 * decode instead of throwing.
 */
private val extrasJson = Json { ignoreUnknownKeys = true }

/**
 * The saved network storages, their extras kept as JSON.
 */
class NetworkQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * id is not a constructor argument, so it is set after construction from column 0.
     */
    private val mapper: (SqlCursor) -> Network = {
        Network(
            name = it.getString(1)!!,
            pathSeparator = it.getString(2)!!,
            protocol = it.getString(3)!!,
            host = it.getString(4)!!,
            username = it.getString(5)!!,
            password = it.getString(6)!!,
            pinned = it.getLong(7)!! != 0L,
            extras = extrasJson.decodeFromString(NetworkDriveExtras.serializer(), it.getString(8)!!),
        ).apply { id = it.getLong(0)!! }
    }

    fun selectAll(): Query<Network> = Query(
        401, arrayOf("network"), driver, "Network.sq", "selectAll",
        "SELECT id, name, pathSeparator, protocol, host, username, password, pinned, extras FROM network ORDER BY id",
        mapper,
    )

    /**
     * Saves [network] as a new row and gives its id.
     */
    fun insert(network: Network): Long = transactionWithResult {
        driver.execute(
            402,
            """INSERT INTO network (name, pathSeparator, protocol, host, username, password, pinned, extras)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)""",
            8,
        ) { bind(network) }
        notifyQueries(402) { it("network") }
        // last_insert_rowid() is tracked per connection. Inside the insert's transaction it gives
        // the id of the row just added. cursor.next() moves onto the single result row before it
        // is read.
        driver.executeQuery(403, "SELECT last_insert_rowid()", { cursor ->
            cursor.next()
            QueryResult.Value(cursor.getLong(0)!!)
        }, 0).value
    }

    /**
     * Writes [network] over the row of its id.
     */
    fun update(network: Network) {
        // Every column except id is overwritten. An id with no row changes nothing.
        driver.execute(
            404,
            """UPDATE network SET name = ?, pathSeparator = ?, protocol = ?, host = ?, username = ?, password = ?,
                pinned = ?, extras = ? WHERE id = ?""",
            9,
        ) {
            bind(network)
            // The binder sets indexes 0 to 7, so the id takes index 8, matching the ninth ? in
            // WHERE id = ?.
            bindLong(8, network.id)
        }
        notifyQueries(404) { it("network") }
    }

    fun deleteById(id: Long) {
        driver.execute(405, "DELETE FROM network WHERE id = ?", 1) { bindLong(0, id) }
        notifyQueries(405) { it("network") }
    }

    /**
     * The parameter order here must match the column lists of both insert and update. pinned is
     * written as 1 or 0 and read back as true for any non-zero value.
     */
    private fun app.cash.sqldelight.db.SqlPreparedStatement.bind(network: Network) {
        bindString(0, network.name); bindString(1, network.pathSeparator); bindString(2, network.protocol)
        bindString(3, network.host); bindString(4, network.username); bindString(5, network.password)
        bindLong(6, if (network.pinned) 1 else 0)
        bindString(7, extrasJson.encodeToString(NetworkDriveExtras.serializer(), network.extras))
    }
}
