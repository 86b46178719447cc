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
import com.teldalor.data.StatusEnum
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform
import strings.AppStrings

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

    // ---- Operations (copy, move, delete, rename) run as tasks: issue 5 ----

    private val taskState: TaskState by lazy { KoinPlatform.getKoin().get() }
    private val operationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val askLock = Mutex()

    /**
     * The items of a copy, move or drop whose clashes wait for the user's answers (the window
     * shows them in the conflict dialog).
     */
    val dropOperationState = FileOperationState()

    /**
     * Queues the delete [task] of [fileInfo]; the listing reloads when it ends.
     */
    fun deleteFile(task: Task, fileInfo: FileSimpleInfo) {
        watch(taskState.addTask(task))
    }

    /**
     * Runs a failed task again; the listing reloads when it ends.
     */
    fun continueTask(task: Task) {
        taskState.continueTask(task)
        watch(task)
    }

    /**
     * Renames [info] to [newName] in its folder. Fails when the name is empty, holds a path
     * separator, or is taken.
     */
    suspend fun rename(info: FileSimpleInfo, newName: String): Result<FileSimpleInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val source = File(info.path)
            val name = newName.trim()
            require(name.isNotEmpty() && !name.contains('/') && !name.contains(File.separatorChar)) { AppStrings.ui_rename_invalid_name }
            val target = File(source.parentFile, name)
            if (target.path == source.path) return@runCatching info
            check(!target.exists() || target.canonicalPath == source.canonicalPath) { AppStrings.ui_rename_name_taken }
            java.nio.file.Files.move(source.toPath(), target.toPath())
            target.toFileSimpleInfo()
        }
    }

    /**
     * Copies or moves [files] into the folder [targetPath], one task per item. When items clash with
     * ones already there, the user is asked per item (overwrite, skip, keep both) through
     * [dropOperationState] first; a cancel there starts nothing. Returns the queued tasks.
     */
    suspend fun transferFiles(files: List<FileSimpleInfo>, targetPath: String, type: TaskType): List<Task> {
        val operations = withContext(Dispatchers.IO) {
            files.map { src ->
                val dest = File(targetPath, File(src.path).name)
                val onItself = dest.absoluteFile.normalize() == File(src.path).absoluteFile.normalize()
                FileOperation(
                    src = src,
                    dest = if (dest.exists()) dest.toFileSimpleInfo() else FileSimpleInfo(dest.name, dest.path, src.isDirectory),
                    // Pasting a copy into its own folder keeps both; a move there does nothing.
                    type = if (onItself && type == TaskType.Copy) FileOperationType.Reserve else FileOperationType.Jump,
                    conflict = dest.exists() && !onItself,
                )
            }
        }
        val answered = askConflicts(operations)
        return answered.map { operation ->
            val task = taskState.addTask(
                Task(
                    type = type,
                    status = StatusEnum.LOADING,
                    params = mapOf(
                        "path" to operation.src.path,
                        "target" to targetPath,
                        "conflict" to operation.type.name,
                    ),
                    protocol = operation.src.protocol,
                    protocolId = operation.src.protocolId,
                )
            )
            watch(task)
            task
        }
    }

    /**
     * Shows the clashes among [operations] in the conflict dialog and waits for it to close.
     * Returns the operations with the user's answers, or none after a cancel.
     */
    private suspend fun askConflicts(operations: List<FileOperation>): List<FileOperation> {
        if (operations.none { it.isConflict() }) return operations
        return askLock.withLock {
            dropOperationState.files.clear()
            dropOperationState.files.addAll(operations)
            dropOperationState.updateWarningOperationDialog(true)
            dropOperationState.isWarningOperationDialog.first { !it }
            val answered = dropOperationState.files.toList()
            dropOperationState.files.clear()
            answered
        }
    }

    /**
     * Reloads the listing once [task] has ended.
     */
    private fun watch(task: Task) {
        operationScope.launch {
            taskState.engine.tasks.first { list ->
                list.firstOrNull { it.key == task.key }?.status.let { it != StatusEnum.LOADING && it != StatusEnum.PAUSE }
            }
            updateFileAndFolder()
        }
    }
}
