/*
 * Keeps four file-browser lists in SQLite: favourites, recently opened files, file-type filters
 * and bookmarked folders, each table with its own query class. Each class maps rows to its data
 * class by column position and offers a selectAll that re-runs on change. Every write calls
 * notifyQueries for its own table. Booleans are stored as 0/1 integers, protocols and filter types
 * by name, and a filter's extensions as one comma-separated string.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.teldalor.data.file.FileFilterType
import com.teldalor.data.file.FileProtocol

/** A favourite entry; pinned ones ([isFixed]) sort first. */
data class FileFavorite(
    val id: Long,
    val protocol: FileProtocol,
    val protocolId: String?,
    val path: String,
    val name: String,
    val isDirectory: Boolean,
    val isFixed: Boolean,
    val createdAt: Long,
)

/** A file opened lately, newest [openedAt] first. */
data class FileRecent(
    val id: Long,
    val protocol: FileProtocol,
    val protocolId: String?,
    val path: String,
    val name: String,
    val isDirectory: Boolean,
    val size: Long,
    val openedAt: Long,
)

/** A file-type filter: a named [type] and the extensions (".jpg") that belong to it. */
data class FileFilter(
    val id: Long,
    val type: FileFilterType,
    val extensions: List<String>,
)

/** A bookmarked folder, ordered by [sort]. */
data class FileBookmark(
    val id: Long,
    val name: String,
    val type: String,
    val path: String,
    val icon: String?,
    val sort: Long,
)

/**
 * file_filter.type is UNIQUE, so inserting a second filter of the same type fails with a
 * constraint error. The other tables allow duplicate paths.
 */
internal val FILE_SCHEMA = listOf(
    """CREATE TABLE IF NOT EXISTS file_favorite (id INTEGER PRIMARY KEY AUTOINCREMENT, protocol TEXT NOT NULL,
        protocolId TEXT, path TEXT NOT NULL, name TEXT NOT NULL, isDirectory INTEGER NOT NULL, isFixed INTEGER NOT NULL DEFAULT 0,
        createdAt INTEGER NOT NULL)""",
    """CREATE TABLE IF NOT EXISTS file_recent (id INTEGER PRIMARY KEY AUTOINCREMENT, protocol TEXT NOT NULL,
        protocolId TEXT, path TEXT NOT NULL, name TEXT NOT NULL, isDirectory INTEGER NOT NULL, size INTEGER NOT NULL,
        openedAt INTEGER NOT NULL)""",
    """CREATE TABLE IF NOT EXISTS file_filter (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL UNIQUE,
        extensions TEXT NOT NULL)""",
    """CREATE TABLE IF NOT EXISTS file_bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,
        type TEXT NOT NULL, path TEXT NOT NULL, icon TEXT, sort INTEGER NOT NULL)""",
)

/**
 * Only exactly 1 counts as true. Any other value, and a null column, reads as false.
 */
private fun SqlCursor.bool(index: Int) = getLong(index) == 1L

/**
 * Null or unknown protocol text falls back to FileProtocol.Local rather than throwing as valueOf
 * would.
 */
private fun protocolOf(value: String?) = FileProtocol.entries.firstOrNull { it.name == value } ?: FileProtocol.Local

class FileFavoriteQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * protocolId at index 2 is the only nullable string. The other columns use !! and throw on
     * null.
     */
    private val mapper: (SqlCursor) -> FileFavorite = {
        FileFavorite(
            it.getLong(0)!!, protocolOf(it.getString(1)), it.getString(2), it.getString(3)!!, it.getString(4)!!,
            it.bool(5), it.bool(6), it.getLong(7)!!,
        )
    }

    /**
     * Pinned rows come first, then newest createdAt. id DESC orders rows with equal timestamps so
     * the order is stable.
     */
    fun selectAll(): Query<FileFavorite> = Query(
        101, arrayOf("file_favorite"), driver, "FileFavorite.sq", "selectAll",
        "SELECT id, protocol, protocolId, path, name, isDirectory, isFixed, createdAt FROM file_favorite ORDER BY isFixed DESC, createdAt DESC, id DESC",
        mapper,
    )

    /**
     * A new favourite always starts unpinned through the literal 0 in the SQL. Pinning is a
     * separate updateFixed call.
     */
    fun insert(protocol: FileProtocol, protocolId: String?, path: String, name: String, isDirectory: Boolean, createdAt: Long) {
        driver.execute(
            102, "INSERT INTO file_favorite (protocol, protocolId, path, name, isDirectory, isFixed, createdAt) VALUES (?, ?, ?, ?, ?, 0, ?)", 6,
        ) {
            bindString(0, protocol.name); bindString(1, protocolId); bindString(2, path); bindString(3, name)
            // isDirectory is written as 1 or 0 to match bool, which treats only 1 as true.
            bindLong(4, if (isDirectory) 1 else 0); bindLong(5, createdAt)
        }
        notifyQueries(102) { it("file_favorite") }
    }

    fun deleteById(id: Long) {
        driver.execute(103, "DELETE FROM file_favorite WHERE id = ?", 1) { bindLong(0, id) }
        notifyQueries(103) { it("file_favorite") }
    }

    fun updateFixed(isFixed: Boolean, id: Long) {
        driver.execute(104, "UPDATE file_favorite SET isFixed = ? WHERE id = ?", 2) {
            bindLong(0, if (isFixed) 1 else 0); bindLong(1, id)
        }
        notifyQueries(104) { it("file_favorite") }
    }
}

class FileRecentQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Newest openedAt first. id DESC orders rows with equal openedAt.
     */
    fun selectAll(): Query<FileRecent> = Query(
        111, arrayOf("file_recent"), driver, "FileRecent.sq", "selectAll",
        "SELECT id, protocol, protocolId, path, name, isDirectory, size, openedAt FROM file_recent ORDER BY openedAt DESC, id DESC",
    ) {
        FileRecent(
            it.getLong(0)!!, protocolOf(it.getString(1)), it.getString(2), it.getString(3)!!, it.getString(4)!!,
            it.bool(5), it.getLong(6)!!, it.getLong(7)!!,
        )
    }

    /**
     * insert adds a row even when the location is already listed, so this is the way to drop
     * earlier entries of the same location.
     */
    fun deleteByLocation(protocol: FileProtocol, protocolId: String?, path: String) {
        // In SQL, NULL = NULL is not true. IFNULL turns a null protocolId on either side into an
        // empty string, so a row without protocolId matches a null argument.
        driver.execute(112, "DELETE FROM file_recent WHERE protocol = ? AND IFNULL(protocolId, '') = IFNULL(?, '') AND path = ?", 3) {
            bindString(0, protocol.name); bindString(1, protocolId); bindString(2, path)
        }
        notifyQueries(112) { it("file_recent") }
    }

    fun insert(protocol: FileProtocol, protocolId: String?, path: String, name: String, isDirectory: Boolean, size: Long, openedAt: Long) {
        driver.execute(
            113, "INSERT INTO file_recent (protocol, protocolId, path, name, isDirectory, size, openedAt) VALUES (?, ?, ?, ?, ?, ?, ?)", 7,
        ) {
            bindString(0, protocol.name); bindString(1, protocolId); bindString(2, path); bindString(3, name)
            bindLong(4, if (isDirectory) 1 else 0); bindLong(5, size); bindLong(6, openedAt)
        }
        notifyQueries(113) { it("file_recent") }
    }

    fun deleteById(id: Long) {
        driver.execute(114, "DELETE FROM file_recent WHERE id = ?", 1) { bindLong(0, id) }
        notifyQueries(114) { it("file_recent") }
    }

    fun deleteAll() {
        // The statement has no parameters, so no binder is passed.
        driver.execute(115, "DELETE FROM file_recent", 0)
        notifyQueries(115) { it("file_recent") }
    }
}

class FileFilterQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * split(',') on an empty string gives one empty element, and the filter drops it. So "" reads
     * back as an empty list, and ".jpg,,.png" reads back as [".jpg", ".png"].
     */
    private val mapper: (SqlCursor) -> FileFilter = {
        FileFilter(
            it.getLong(0)!!, FileFilterType(it.getString(1)!!),
            it.getString(2)!!.split(',').filter { extension -> extension.isNotEmpty() },
        )
    }

    fun selectAll(): Query<FileFilter> = Query(
        121, arrayOf("file_filter"), driver, "FileFilter.sq", "selectAll", "SELECT id, type, extensions FROM file_filter ORDER BY id", mapper,
    )

    fun insert(type: FileFilterType, extensions: List<String>) {
        driver.execute(122, "INSERT INTO file_filter (type, extensions) VALUES (?, ?)", 2) {
            // The list is joined with commas, so [".jpg", ".png"] is stored as ".jpg,.png". The
            // mapper splits on the same comma.
            bindString(0, type.name); bindString(1, extensions.joinToString(","))
        }
        notifyQueries(122) { it("file_filter") }
    }

    /**
     * Replaces the whole extension list; the type stays.
     */
    fun updateExtensions(extensions: List<String>, id: Long) {
        driver.execute(123, "UPDATE file_filter SET extensions = ? WHERE id = ?", 2) {
            bindString(0, extensions.joinToString(",")); bindLong(1, id)
        }
        notifyQueries(123) { it("file_filter") }
    }

    fun deleteById(id: Long) {
        driver.execute(124, "DELETE FROM file_filter WHERE id = ?", 1) { bindLong(0, id) }
        notifyQueries(124) { it("file_filter") }
    }
}

class FileBookmarkQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Ascending sort order, with id ordering bookmarks that share a sort value.
     */
    fun selectAll(): Query<FileBookmark> = Query(
        131, arrayOf("file_bookmark"), driver, "FileBookmark.sq", "selectAll",
        "SELECT id, name, type, path, icon, sort FROM file_bookmark ORDER BY sort, id",
    ) { FileBookmark(it.getLong(0)!!, it.getString(1)!!, it.getString(2)!!, it.getString(3)!!, it.getString(4), it.getLong(5)!!) }

    fun insert(name: String, type: String, path: String, icon: String?) {
        // The subquery gives a new bookmark the current maximum sort plus 1, so it goes last. An
        // empty table has a null MAX, which IFNULL turns into -1, so the first bookmark gets 0.
        // Sorts 0, 1 and 4 give 5.
        driver.execute(
            132, "INSERT INTO file_bookmark (name, type, path, icon, sort) VALUES (?, ?, ?, ?, (SELECT IFNULL(MAX(sort), -1) + 1 FROM file_bookmark))", 4,
        ) { bindString(0, name); bindString(1, type); bindString(2, path); bindString(3, icon) }
        notifyQueries(132) { it("file_bookmark") }
    }

    fun update(name: String, type: String, path: String, icon: String?, id: Long) {
        driver.execute(133, "UPDATE file_bookmark SET name = ?, type = ?, path = ?, icon = ? WHERE id = ?", 5) {
            bindString(0, name); bindString(1, type); bindString(2, path); bindString(3, icon); bindLong(4, id)
        }
        notifyQueries(133) { it("file_bookmark") }
    }

    /**
     * Sets one row's sort only, so reordering several bookmarks takes one call per row. Equal sort
     * values are allowed and fall back to id order.
     */
    fun updateSort(sort: Long, id: Long) {
        driver.execute(134, "UPDATE file_bookmark SET sort = ? WHERE id = ?", 2) { bindLong(0, sort); bindLong(1, id) }
        notifyQueries(134) { it("file_bookmark") }
    }

    /**
     * An unknown id deletes nothing; listeners are notified anyway.
     */
    fun deleteById(id: Long) {
        driver.execute(135, "DELETE FROM file_bookmark WHERE id = ?", 1) { bindLong(0, id) }
        notifyQueries(135) { it("file_bookmark") }
    }
}
