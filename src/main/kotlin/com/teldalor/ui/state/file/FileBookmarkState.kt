/*
 * Mirrors the bookmark table into a snapshot list for the UI to read. The writes (add, update,
 * delete, updateSort) run on the IO dispatcher and return database errors as a failed Result
 * instead of throwing. None of them refresh the list, so the caller must call load or sync
 * afterwards to see the change. load replaces the whole list each time.
 */
package com.teldalor.ui.state.file

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The bookmarked folders in their saved order, kept in the database.
 */
class FileBookmarkState(private val database: TeldaLorDatabase) {
    val bookmarks: SnapshotStateList<DrawerBookmark> = mutableStateListOf()

    suspend fun load() {
        // A stored type that matches no enum entry's name loads as Custom instead of failing.
        val rows = database.fileBookmarkQueries.selectAll().executeAsListAwait().map { row ->
            DrawerBookmark(
                id = row.id,
                name = row.name,
                type = DrawerBookmarkType.entries.firstOrNull { it.name == row.type } ?: DrawerBookmarkType.Custom,
                path = row.path,
                icon = row.icon,
            )
        }
        // The rows are built before clearing, so a failing query leaves the old list untouched.
        bookmarks.clear()
        bookmarks.addAll(rows)
    }

    suspend fun add(name: String, type: DrawerBookmarkType, path: String): Result<Unit> = withContext(Dispatchers.IO) {
        // A new bookmark always starts with no icon; only update sets one.
        runCatching { database.fileBookmarkQueries.insert(name, type.name, path, null) }
    }

    suspend fun update(id: Long, name: String, type: DrawerBookmarkType, path: String, icon: String?): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching { database.fileBookmarkQueries.update(name, type.name, path, icon, id) }
        }

    suspend fun delete(id: Long): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { database.fileBookmarkQueries.deleteById(id) }
    }

    /**
     * Saves [items]' order as the bookmarks' order.
     */
    suspend fun updateSort(items: List<DrawerBookmark>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Positions are written in one transaction, so a failure rolls them all back. Each
            // item's index becomes its sort value: the third item gets 2.
            database.fileBookmarkQueries.transaction {
                items.forEachIndexed { index, bookmark -> database.fileBookmarkQueries.updateSort(index.toLong(), bookmark.id) }
            }
        }
    }

    /**
     * Whether [bookmark]'s folder can be reached now.
     */
    fun isConnected(bookmark: DrawerBookmark): Boolean = File(bookmark.path).isDirectory

    /**
     * Reloads the bookmarks; true when [bookmark]'s folder can be reached.
     */
    suspend fun sync(bookmark: DrawerBookmark): Boolean {
        // The reload runs before the check, so the list matches the database even when the folder
        // can no longer be reached.
        load()
        return isConnected(bookmark)
    }
}
