package com.teldalor.ui.state.file

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileFilterType
import com.teldalor.db.FileFilter
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * The file-type filters (a named type and its extensions), kept in the database. [filerKey] changes
 * whenever a filter changes, so a listing that depends on them reloads.
 */
class FileFilterState(private val database: TeldaLorDatabase) {
    val filterFileTypes: SnapshotStateList<FileFilter> = mutableStateListOf()

    private val createDialog = MutableStateFlow(false)
    fun isCreateDialog(): StateFlow<Boolean> = createDialog.asStateFlow()
    fun updateCreateDialog(value: Boolean) {
        createDialog.value = value
    }

    private val _filerKey = MutableStateFlow(0)
    val filerKey: StateFlow<Int> = _filerKey.asStateFlow()
    fun updateFilerKey() {
        _filerKey.value++
    }

    suspend fun load() {
        val rows = database.fileFilterQueries.selectAll().executeAsListAwait()
        filterFileTypes.clear()
        filterFileTypes.addAll(rows)
        updateFilerKey()
    }

    /**
     * Creates the type [name] with no extensions.
     */
    suspend fun createFilter(name: String) {
        withContext(Dispatchers.IO) { database.fileFilterQueries.insert(FileFilterType(name), emptyList()) }
        load()
    }

    suspend fun getFileFilter(id: Long): FileFilter {
        load()
        return filterFileTypes.first { it.id == id }
    }

    /**
     * Loads the filter [id] and hands it to [onLoad].
     */
    suspend fun loadFileFilter(id: Long, onLoad: (FileFilter) -> Unit) {
        onLoad(getFileFilter(id))
    }

    suspend fun updateFileFilter(extensions: List<String>, id: Long) {
        withContext(Dispatchers.IO) { database.fileFilterQueries.updateExtensions(extensions, id) }
        load()
    }

    /**
     * Adds [extension] to [filter] and hands the changed filter to [onUpdate].
     */
    suspend fun addExtension(filter: FileFilter, extension: String, onUpdate: (FileFilter) -> Unit) {
        updateFileFilter(filter.extensions + extension, filter.id)
        onUpdate(filterFileTypes.first { it.id == filter.id })
    }

    suspend fun delete(filter: FileFilter) {
        withContext(Dispatchers.IO) { database.fileFilterQueries.deleteById(filter.id) }
        load()
    }

    /**
     * Leaving a filter's editor: closes its dialog.
     */
    fun closeFilterEditor() {
        createDialog.value = false
    }
}
