package com.teldalor.ui.state.file

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.db.FileRecent
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.main.HomeState
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The files opened lately, newest first, kept in the database (one row per file).
 */
class FileRecentState(private val database: TeldaLorDatabase) {
    val recents: SnapshotStateList<FileRecent> = mutableStateListOf()

    suspend fun load() {
        val rows = database.fileRecentQueries.selectAll().executeAsListAwait()
        recents.clear()
        recents.addAll(rows)
    }

    /**
     * Records that [item] was opened just now.
     */
    suspend fun record(item: FileSimpleInfo) {
        withContext(Dispatchers.IO) {
            database.fileRecentQueries.transaction {
                database.fileRecentQueries.deleteByLocation(item.protocol, item.protocolId, item.path)
                database.fileRecentQueries.insert(
                    item.protocol, item.protocolId, item.path, item.name, item.isDirectory, item.size, System.currentTimeMillis(),
                )
            }
        }
        load()
    }

    suspend fun delete(recent: FileRecent) {
        withContext(Dispatchers.IO) { database.fileRecentQueries.deleteById(recent.id) }
        load()
    }

    suspend fun clear() {
        withContext(Dispatchers.IO) { database.fileRecentQueries.deleteAll() }
        load()
    }

    /**
     * Opens [item]: a folder becomes the current folder; a file is recorded here and then opened
     * with the system's program for it.
     */
    suspend fun openFileItem(item: FileSimpleInfo, fileState: FileState, homeState: HomeState) {
        if (item.isDirectory) {
            homeState.clearAutoHighlightIfNeeded()
            fileState.updatePath(item.path)
        } else {
            record(item)
            // A network storage's file opens from its copy in the cache folder.
            fileState.localCopy(item).onSuccess(homeState::openFile).onFailure {
                java.util.logging.Logger.getLogger(FileRecentState::class.java.name)
                    .log(java.util.logging.Level.SEVERE, strings.AppStrings.ui_cannot_open_file_arg0.format(item.path), it)
            }
        }
    }
}

/**
 * This recent entry as a listing entry.
 */
fun FileRecent.toFileSimpleInfo(): FileSimpleInfo = FileSimpleInfo(
    name = name,
    path = path,
    isDirectory = isDirectory,
    size = size,
    mineType = if (isDirectory) "" else FileSimpleInfo.extensionOf(name),
    protocol = protocol,
    protocolId = protocolId.orEmpty(),
)
