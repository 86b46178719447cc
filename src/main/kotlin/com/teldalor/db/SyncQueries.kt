/*
 * Persists sync tasks, their run history and working state in seven SQLite tables. Tasks and run
 * records are whole objects stored as JSON, with the id taken from the row, not the JSON. Run
 * detail rows, per-target baselines, preview tokens with their items, and pending runs use plain
 * columns. Reads go through syncSelect, which binds its vararg by position and listens on the
 * tables it names. Every write notifies the tables it touched, and multi-table writes run in one
 * transaction.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.main.SyncPreviewAction
import com.teldalor.ui.state.main.SyncPreviewItem
import com.teldalor.ui.state.main.SyncRunDetailRow
import com.teldalor.ui.state.main.SyncRunItem
import com.teldalor.ui.state.main.SyncRunItemKind
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncTask
import kotlinx.serialization.json.Json

/**
 * Detail and preview items are keyed by parent plus ordinal, baselines by (taskId, target, path),
 * and pending runs by taskId alone. So each task has at most one pending run, and a duplicate key
 * is either replaced (INSERT OR REPLACE) or rejected (plain INSERT).
 */
internal val SYNC_SCHEMA = listOf(
    "CREATE TABLE IF NOT EXISTS sync_task (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)",
    "CREATE TABLE IF NOT EXISTS sync_run (runId INTEGER PRIMARY KEY AUTOINCREMENT, taskId INTEGER NOT NULL, json TEXT NOT NULL)",
    """CREATE TABLE IF NOT EXISTS sync_run_item (runId INTEGER NOT NULL, taskId INTEGER NOT NULL, ordinal INTEGER NOT NULL,
        kind TEXT NOT NULL, path TEXT NOT NULL, message TEXT NOT NULL, success INTEGER NOT NULL, source TEXT,
        participant TEXT NOT NULL, recovery INTEGER NOT NULL, PRIMARY KEY (runId, ordinal))""",
    """CREATE TABLE IF NOT EXISTS sync_baseline (taskId INTEGER NOT NULL, target INTEGER NOT NULL, path TEXT NOT NULL,
        isDirectory INTEGER NOT NULL, size INTEGER NOT NULL, sourceTime INTEGER NOT NULL, targetTime INTEGER NOT NULL,
        PRIMARY KEY (taskId, target, path))""",
    """CREATE TABLE IF NOT EXISTS sync_preview (token TEXT PRIMARY KEY, taskId INTEGER NOT NULL, createdAt INTEGER NOT NULL,
        pendingRunId INTEGER)""",
    """CREATE TABLE IF NOT EXISTS sync_preview_item (token TEXT NOT NULL, ordinal INTEGER NOT NULL, path TEXT NOT NULL,
        action TEXT NOT NULL, conflict INTEGER NOT NULL, size INTEGER NOT NULL, PRIMARY KEY (token, ordinal))""",
    "CREATE TABLE IF NOT EXISTS sync_pending (taskId INTEGER PRIMARY KEY, runId INTEGER NOT NULL)",
)

/** What the last run left of one path on one target: sizes and both sides' modification times. */
data class SyncBaselineEntry(val path: String, val isDirectory: Boolean, val size: Long, val sourceTime: Long, val targetTime: Long)

/**
 * The parameter count is args.size, so the varargs must match the ? marks in sql, in order. For
 * example, selectItems passes five values for its five marks, repeating kind?.name for the two
 * that test kind.
 */
private fun <T : Any> SqlDriver.syncSelect(id: Int, tables: Array<String>, sql: String, mapper: (SqlCursor) -> T, vararg args: Any?) =
    object : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            executeQuery(id, sql, mapper, args.size) { syncBindAll(args) }

        override fun addListener(listener: Listener) = addListener(*tables, listener = listener)
        override fun removeListener(listener: Listener) = removeListener(*tables, listener = listener)
    }

/**
 * Int widens to Long, and Boolean becomes 1 or 0. Every other value is cast to String?, so null
 * binds as SQL NULL, and a value of another type throws ClassCastException.
 */
private fun SqlPreparedStatement.syncBindAll(args: Array<out Any?>) = args.forEachIndexed { i, value ->
    when (value) {
        is Long -> bindLong(i, value)
        is Int -> bindLong(i, value.toLong())
        is Boolean -> bindLong(i, if (value) 1L else 0L)
        else -> bindString(i, value as String?)
    }
}

/**
 * Shared by every JSON column here. ignoreUnknownKeys lets stored JSON with fields the classes do
 * not declare still decode.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * The sync tables: tasks and run records (kept as JSON), a run's detail rows (failures are the
 * failed ones, recovery groups those a stopped run left undone), the per-target baseline of the
 * last run, preview tokens with their rows, and the runs waiting for deletions to be confirmed.
 */
class SyncQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Columns must come in the order ordinal, kind, path, message, success, source, participant,
     * and each detail select keeps it. source stays null when no file info was stored.
     */
    private val rowMapper: (SqlCursor) -> SyncRunDetailRow = {
        SyncRunDetailRow(
            ordinal = it.getLong(0)!!,
            kind = SyncRunItemKind.valueOf(it.getString(1)!!),
            item = SyncRunItem(
                path = it.getString(2)!!,
                message = it.getString(3)!!,
                success = it.getLong(4)!! == 1L,
                source = it.getString(5)?.let { s -> json.decodeFromString(FileSimpleInfo.serializer(), s) },
                participant = it.getString(6)!!,
            ),
        )
    }

    /**
     * The decoded task's id is replaced by the row id through copy, so the id inside the stored
     * JSON is never used.
     */
    fun selectTasks(): Query<SyncTask> = driver.syncSelect(1501, arrayOf("sync_task"), "SELECT id, json FROM sync_task ORDER BY id", {
        json.decodeFromString(SyncTask.serializer(), it.getString(1)!!).copy(id = it.getLong(0)!!)
    })

    /**
     * lastId runs inside the same transaction as the insert, so it returns the rowid of this
     * insert.
     */
    fun insertTask(task: SyncTask): Long = transactionWithResult {
        driver.execute(1502, "INSERT INTO sync_task (json) VALUES (?)", 1) { bindString(0, json.encodeToString(SyncTask.serializer(), task)) }
        notifyQueries(1502) { it("sync_task") }
        lastId()
    }

    /**
     * Writes the full JSON over the row of task.id. An id with no row changes nothing.
     */
    fun updateTask(task: SyncTask) {
        driver.execute(1503, "UPDATE sync_task SET json = ? WHERE id = ?", 2) {
            bindString(0, json.encodeToString(SyncTask.serializer(), task)); bindLong(1, task.id)
        }
        notifyQueries(1503) { it("sync_task") }
    }

    /** Deletes a task with its runs, rows, baseline and pending run. */
    fun deleteTask(id: Long) = transaction {
        // Runs one DELETE per table, with statement ids 1504 to 1508 following the list index and
        // the task id as the only parameter. For example, index 2 runs DELETE FROM sync_run_item
        // WHERE taskId = ?.
        listOf("sync_task WHERE id", "sync_run WHERE taskId", "sync_run_item WHERE taskId", "sync_baseline WHERE taskId", "sync_pending WHERE taskId")
            .forEachIndexed { i, where -> driver.execute(1504 + i, "DELETE FROM $where = ?", 1) { bindLong(0, id) } }
        // Notifies all five tables once, after every delete has run inside the transaction.
        notifyQueries(1504) { it("sync_task"); it("sync_run"); it("sync_run_item"); it("sync_baseline"); it("sync_pending") }
    }

    /**
     * Newest run first, ordered by runId. runId is copied in from the row, the same way task ids
     * are.
     */
    fun selectRuns(taskId: Long): Query<SyncRunRecord> =
        driver.syncSelect(1510, arrayOf("sync_run"), "SELECT runId, json FROM sync_run WHERE taskId = ? ORDER BY runId DESC", {
            json.decodeFromString(SyncRunRecord.serializer(), it.getString(1)!!).copy(runId = it.getLong(0)!!)
        }, taskId)

    /**
     * taskId is stored as its own column, besides the JSON, so selectRuns and deleteRuns can
     * filter on it.
     */
    fun insertRun(record: SyncRunRecord): Long = transactionWithResult {
        driver.execute(1511, "INSERT INTO sync_run (taskId, json) VALUES (?, ?)", 2) {
            bindLong(0, record.taskId); bindString(1, json.encodeToString(SyncRunRecord.serializer(), record))
        }
        notifyQueries(1511) { it("sync_run") }
        lastId()
    }

    fun updateRun(record: SyncRunRecord) {
        driver.execute(1512, "UPDATE sync_run SET json = ? WHERE runId = ?", 2) {
            bindString(0, json.encodeToString(SyncRunRecord.serializer(), record)); bindLong(1, record.runId)
        }
        notifyQueries(1512) { it("sync_run") }
    }

    /** Removes a task's run records and their rows. */
    fun deleteRuns(taskId: Long) = transaction {
        // Removes run records and detail rows, including recovery rows. Baseline and pending rows
        // stay, unlike in deleteTask.
        driver.execute(1513, "DELETE FROM sync_run WHERE taskId = ?", 1) { bindLong(0, taskId) }
        driver.execute(1514, "DELETE FROM sync_run_item WHERE taskId = ?", 1) { bindLong(0, taskId) }
        notifyQueries(1513) { it("sync_run"); it("sync_run_item") }
    }

    /**
     * INSERT OR REPLACE on (runId, ordinal) lets the same ordinal be written again, with the later
     * row replacing the earlier. taskId is stored per row so task-wide deletes and recovery reads
     * need no join.
     */
    fun insertItem(runId: Long, taskId: Long, ordinal: Long, kind: SyncRunItemKind, item: SyncRunItem, recovery: Boolean) {
        driver.execute(
            1515,
            """INSERT OR REPLACE INTO sync_run_item (runId, taskId, ordinal, kind, path, message, success, source, participant, recovery)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            10,
        ) {
            bindLong(0, runId); bindLong(1, taskId); bindLong(2, ordinal); bindString(3, kind.name); bindString(4, item.path)
            bindString(5, item.message); bindLong(6, if (item.success) 1L else 0L)
            bindString(7, item.source?.let { json.encodeToString(FileSimpleInfo.serializer(), it) })
            bindString(8, item.participant); bindLong(9, if (recovery) 1L else 0L)
        }
        notifyQueries(1515) { it("sync_run_item") }
    }

    /** A run's rows of [kind] (all kinds when null), in order. */
    fun selectItems(runId: Long, kind: SyncRunItemKind?, offset: Long, limit: Long): Query<SyncRunDetailRow> =
        driver.syncSelect(
            1516, arrayOf("sync_run_item"),
            """SELECT ordinal, kind, path, message, success, source, participant FROM sync_run_item
                WHERE runId = ? AND recovery = 0 AND (? IS NULL OR kind = ?) ORDER BY ordinal LIMIT ? OFFSET ?""",
            rowMapper, runId, kind?.name, kind?.name, limit, offset,
        )

    /**
     * Only failed, non-recovery rows of the run, of every kind, with no paging.
     */
    fun selectFailures(runId: Long): Query<SyncRunDetailRow> = driver.syncSelect(
        1517, arrayOf("sync_run_item"),
        "SELECT ordinal, kind, path, message, success, source, participant FROM sync_run_item WHERE runId = ? AND success = 0 AND recovery = 0 ORDER BY ordinal",
        rowMapper, runId,
    )

    /** The rows stopped runs of a task left undone. */
    fun selectRecovery(taskId: Long, offset: Long, limit: Long): Query<SyncRunDetailRow> = driver.syncSelect(
        1518, arrayOf("sync_run_item"),
        """SELECT ordinal, kind, path, message, success, source, participant FROM sync_run_item
            WHERE taskId = ? AND recovery = 1 ORDER BY runId, ordinal LIMIT ? OFFSET ?""",
        rowMapper, taskId, limit, offset,
    )

    /**
     * Drops every recovery row of the task across all its runs; normal detail rows stay.
     */
    fun clearRecovery(taskId: Long) {
        driver.execute(1519, "DELETE FROM sync_run_item WHERE taskId = ? AND recovery = 1", 1) { bindLong(0, taskId) }
        notifyQueries(1519) { it("sync_run_item") }
    }

    /**
     * One entry per path for the given task and target. isDirectory is true only for 1.
     */
    fun selectBaseline(taskId: Long, target: Long): Query<SyncBaselineEntry> = driver.syncSelect(
        1520, arrayOf("sync_baseline"),
        "SELECT path, isDirectory, size, sourceTime, targetTime FROM sync_baseline WHERE taskId = ? AND target = ?",
        { SyncBaselineEntry(it.getString(0)!!, it.getLong(1) == 1L, it.getLong(2)!!, it.getLong(3)!!, it.getLong(4)!!) },
        taskId, target,
    )

    /**
     * No column list is given, so the seven values must follow the schema's column order. INSERT
     * OR REPLACE overwrites the old entry of the same (taskId, target, path).
     */
    fun putBaseline(taskId: Long, target: Long, entry: SyncBaselineEntry) {
        driver.execute(1521, "INSERT OR REPLACE INTO sync_baseline VALUES (?, ?, ?, ?, ?, ?, ?)", 7) {
            bindLong(0, taskId); bindLong(1, target); bindString(2, entry.path); bindLong(3, if (entry.isDirectory) 1L else 0L)
            bindLong(4, entry.size); bindLong(5, entry.sourceTime); bindLong(6, entry.targetTime)
        }
        notifyQueries(1521) { it("sync_baseline") }
    }

    /**
     * Removes one path for one target; other targets keep their entries for the same path.
     */
    fun removeBaseline(taskId: Long, target: Long, path: String) {
        driver.execute(1522, "DELETE FROM sync_baseline WHERE taskId = ? AND target = ? AND path = ?", 3) {
            bindLong(0, taskId); bindLong(1, target); bindString(2, path)
        }
        notifyQueries(1522) { it("sync_baseline") }
    }

    /**
     * The preview row and all its items are written in one transaction. Each item's ordinal is its
     * list index, so selectPreviewItems returns the items in the order given. A token already in
     * the table fails on the primary key and rolls back the whole preview.
     */
    fun insertPreview(token: String, taskId: Long, createdAt: Long, pendingRunId: Long?, items: List<SyncPreviewItem>) = transaction {
        driver.execute(1523, "INSERT INTO sync_preview VALUES (?, ?, ?, ?)", 4) {
            // A null pendingRunId binds as SQL NULL, and selectPreview reads it back as null.
            bindString(0, token); bindLong(1, taskId); bindLong(2, createdAt); bindLong(3, pendingRunId)
        }
        items.forEachIndexed { i, item ->
            driver.execute(1524, "INSERT INTO sync_preview_item VALUES (?, ?, ?, ?, ?, ?)", 6) {
                bindString(0, token); bindLong(1, i.toLong()); bindString(2, item.relativePath); bindString(3, item.action.name)
                bindLong(4, if (item.conflict) 1L else 0L); bindLong(5, item.size)
            }
        }
        notifyQueries(1523) { it("sync_preview"); it("sync_preview_item") }
    }

    /** The task id and pending run id of a preview token; null when the token is gone. */
    fun selectPreview(token: String): Query<Pair<Long, Long?>> =
        driver.syncSelect(1525, arrayOf("sync_preview"), "SELECT taskId, pendingRunId FROM sync_preview WHERE token = ?", {
            // getLong(1) has no !!, so a null pendingRunId stays null in the pair.
            it.getLong(0)!! to it.getLong(1)
        }, token)

    /**
     * conflictsOnly binds as 1 or 0: 0 makes (? = 0 OR conflict = 1) true for every row, and 1
     * keeps only conflicts. A null action keeps every action. With action null, conflictsOnly
     * true, offset 20 and limit 10, the result is conflict rows 21 to 30 by ordinal.
     */
    fun selectPreviewItems(token: String, action: SyncPreviewAction?, conflictsOnly: Boolean, offset: Long, limit: Long): Query<SyncPreviewItem> =
        driver.syncSelect(
            1526, arrayOf("sync_preview_item"),
            """SELECT path, action, conflict, size FROM sync_preview_item WHERE token = ? AND (? IS NULL OR action = ?)
                AND (? = 0 OR conflict = 1) ORDER BY ordinal LIMIT ? OFFSET ?""",
            { SyncPreviewItem(it.getString(0)!!, SyncPreviewAction.valueOf(it.getString(1)!!), it.getLong(2) == 1L, it.getLong(3)!!) },
            token, action?.name, action?.name, conflictsOnly, limit, offset,
        )

    /**
     * Both tables are cleared in one transaction, so no items outlive their token.
     */
    fun deletePreview(token: String) = transaction {
        driver.execute(1527, "DELETE FROM sync_preview WHERE token = ?", 1) { bindString(0, token) }
        driver.execute(1528, "DELETE FROM sync_preview_item WHERE token = ?", 1) { bindString(0, token) }
        notifyQueries(1527) { it("sync_preview"); it("sync_preview_item") }
    }

    /**
     * Gives at most one row, because taskId is the key of sync_pending.
     */
    fun selectPending(taskId: Long): Query<Long> =
        driver.syncSelect(1529, arrayOf("sync_pending"), "SELECT runId FROM sync_pending WHERE taskId = ?", { it.getLong(0)!! }, taskId)

    /**
     * Replaces any pending run the task already had.
     */
    fun putPending(taskId: Long, runId: Long) {
        driver.execute(1530, "INSERT OR REPLACE INTO sync_pending VALUES (?, ?)", 2) { bindLong(0, taskId); bindLong(1, runId) }
        notifyQueries(1530) { it("sync_pending") }
    }

    fun removePending(taskId: Long) {
        driver.execute(1531, "DELETE FROM sync_pending WHERE taskId = ?", 1) { bindLong(0, taskId) }
        notifyQueries(1531) { it("sync_pending") }
    }

    /**
     * last_insert_rowid() is tracked per connection, so it names the new row only when called
     * right after the insert in the same transaction, as insertTask and insertRun do.
     * cursor.next() moves onto the single result row.
     */
    private fun lastId(): Long = driver.executeQuery(1532, "SELECT last_insert_rowid()", { cursor ->
        cursor.next()
        QueryResult.Value(cursor.getLong(0)!!)
    }, 0).value
}
