package com.teldalor.ui.state.file

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.db.FileFavorite
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * The favourite files and folders, kept in the database. [currentFavorites] holds their paths, for
 * the stars of a listing.
 */
class FileFavoriteState(private val database: TeldaLorDatabase) {
    val favorites: SnapshotStateList<FileFavorite> = mutableStateListOf()

    private val _currentFavorites = MutableStateFlow<Set<String>>(emptySet())
    val currentFavorites: StateFlow<Set<String>> = _currentFavorites.asStateFlow()

    /**
     * Reloads [favorites] and [currentFavorites] from the database.
     */
    suspend fun sync() {
        val rows = database.fileFavoriteQueries.selectAll().executeAsListAwait()
        favorites.clear()
        favorites.addAll(rows)
        _currentFavorites.value = rows.map { it.path }.toSet()
    }

    private fun FileFavorite.matches(item: FileSimpleInfo) =
        protocol == item.protocol && protocolId.orEmpty() == item.protocolId && path == item.path

    suspend fun addFavorite(item: FileSimpleInfo) {
        if (favorites.any { it.matches(item) }) return
        withContext(Dispatchers.IO) {
            database.fileFavoriteQueries.insert(
                item.protocol, item.protocolId, item.path, item.name, item.isDirectory, System.currentTimeMillis(),
            )
        }
        sync()
    }

    suspend fun removeFavorite(item: FileSimpleInfo) {
        val rows = favorites.filter { it.matches(item) }
        withContext(Dispatchers.IO) { rows.forEach { database.fileFavoriteQueries.deleteById(it.id) } }
        sync()
    }

    /**
     * Adds [item] to the favourites, or removes it when it is one.
     */
    suspend fun toggleFavorite(item: FileSimpleInfo) {
        if (favorites.any { it.matches(item) }) removeFavorite(item) else addFavorite(item)
    }

    /**
     * Removes the favourite [favorite].
     */
    suspend fun delete(favorite: FileFavorite) {
        withContext(Dispatchers.IO) { database.fileFavoriteQueries.deleteById(favorite.id) }
        sync()
    }

    /**
     * Pins [favorite], or unpins it when it is pinned.
     */
    suspend fun updateFixed(favorite: FileFavorite) {
        withContext(Dispatchers.IO) { database.fileFavoriteQueries.updateFixed(!favorite.isFixed, favorite.id) }
        sync()
    }
}
