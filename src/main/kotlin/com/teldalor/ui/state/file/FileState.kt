package com.teldalor.ui.state.file

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.Local
import com.teldalor.utils.PathUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The file screen's place and listing: the current disk [deskType], the current folder [path] on
 * it and that folder's entries [fileAndFolder] (all of them, hidden ones too; the screen sorts and
 * filters what it shows). Starts in the user's home folder on the local disk.
 */
class FileState {
    private val _deskType = MutableStateFlow<DiskBase>(Local())
    val deskType: StateFlow<DiskBase> = _deskType.asStateFlow()

    private val _path = MutableStateFlow(PathUtils.getHomePath())
    val path: StateFlow<String> = _path.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** The last error of loading the current folder, or null. */
    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    val fileAndFolder: SnapshotStateList<FileSimpleInfo> = mutableStateListOf()

    /**
     * Switches to [desk] and its root folder.
     */
    suspend fun updateDesk(protocol: FileProtocol, desk: DiskBase) {
        _deskType.value = desk
        _path.value = rootPath(desk)
        updateFileAndFolder()
    }

    /**
     * Opens the folder [path] on the current disk.
     */
    suspend fun updatePath(path: String) {
        _path.value = path
        updateFileAndFolder()
    }

    /**
     * Reloads the listing of the current folder.
     */
    suspend fun updateFileAndFolder() {
        val requested = _path.value
        _isLoading.value = true
        val result = getFileAndFolder(requested)
        if (_path.value == requested) {
            fileAndFolder.clear()
            result.onSuccess { fileAndFolder.addAll(it) }
            _loadError.value = result.exceptionOrNull()?.let { it.message ?: it.toString() }
        }
        _isLoading.value = false
    }

    /**
     * The entries of the folder [path] on the current disk.
     */
    suspend fun getFileAndFolder(path: String): Result<List<FileSimpleInfo>> = withContext(Dispatchers.IO) {
        when (_deskType.value) {
            is Local -> runCatching {
                val folder = File(path)
                val children = folder.listFiles() ?: error("Cannot read $path")
                children.map { it.toFileSimpleInfo() }
            }
            else -> Result.failure(UnsupportedOperationException("No driver for ${_deskType.value.name}"))
        }
    }

    /**
     * The entry at [path] on the current disk, or null when it does not exist.
     */
    suspend fun getFile(path: String): Result<FileSimpleInfo?> = withContext(Dispatchers.IO) {
        when (_deskType.value) {
            is Local -> runCatching { File(path).takeIf { it.exists() }?.toFileSimpleInfo() }
            else -> Result.failure(UnsupportedOperationException("No driver for ${_deskType.value.name}"))
        }
    }

    /**
     * The root folder of [desk]: the user's home folder on the local disk.
     */
    fun rootPath(desk: DiskBase = _deskType.value): String = when (desk) {
        is Local -> PathUtils.getHomePath()
        else -> desk.pathSeparator
    }
}
