package com.teldalor.ui.state.file

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.russhwolf.settings.Settings
import com.teldalor.data.file.FileFilterSort
import com.teldalor.data.file.FileFilterType
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.file.PathInfo
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.Local
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.device.Device
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.service.network.childPath
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.service.network.fileInfo
import com.teldalor.db.FileFilter
import com.teldalor.utils.PathUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import java.io.File
import com.teldalor.service.mcp.file.FileEndpointRef
import com.teldalor.clipboard.readClipboardContent
import com.teldalor.data.StatusEnum
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform
import strings.AppStrings
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * The file screen's place and listing: the current disk [deskType], the current folder [path] on
 * it and that folder's entries [fileAndFolder] (all of them, hidden ones too; [visibleFiles] gives
 * what the screen shows). The listing's order, the hidden-files switch and the ignored file types
 * are kept in the settings store. Starts in the user's home folder on the local disk.
 */
class FileState(private val settings: Settings) {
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

    private val _sortType = MutableStateFlow(
        FileFilterSort.entries.firstOrNull { it.name == settings.getStringOrNull(SORT_KEY) } ?: FileFilterSort.NameAsc
    )
    val sortType: StateFlow<FileFilterSort> = _sortType.asStateFlow()

    /** True when hidden entries are listed. */
    private val _isHideFile = MutableStateFlow(settings.getBoolean(HIDE_KEY, false))
    val isHideFile: StateFlow<Boolean> = _isHideFile.asStateFlow()

    /** The type chips picked; none picked lists every type. */
    private val _filterTypes = MutableStateFlow<List<FileFilterType>>(emptyList())
    val filterTypes: StateFlow<List<FileFilterType>> = _filterTypes.asStateFlow()

    /** The file-type filters whose files are left out of listings. */
    private val _ignoredTypes = MutableStateFlow(
        settings.getString(IGNORE_KEY, "").split('\n').filter { it.isNotEmpty() }.toSet()
    )
    val ignoredTypes: StateFlow<Set<String>> = _ignoredTypes.asStateFlow()

    /** Only entries whose name holds this text are listed; empty lists all. */
    private val _searchText = MutableStateFlow("")
    val searchText: StateFlow<String> = _searchText.asStateFlow()

    fun updateSearchText(text: String) {
        _searchText.value = text
    }

    private val scrollPositions = mutableMapOf<FileScrollLocation, Pair<Int, Int>>()

    fun updateSortType(sort: FileFilterSort) {
        _sortType.value = sort
        settings.putString(SORT_KEY, sort.name)
    }

    fun updateHideFile(value: Boolean) {
        _isHideFile.value = value
        settings.putBoolean(HIDE_KEY, value)
    }

    /**
     * A chip was clicked: [wasSelected] tells whether [type] was picked before.
     */
    fun updateFilterType(wasSelected: Boolean, type: FileFilterType) {
        _filterTypes.value = if (wasSelected) _filterTypes.value - type else _filterTypes.value + type
    }

    fun toggleIgnoredType(name: String) {
        val next = if (name in _ignoredTypes.value) _ignoredTypes.value - name else _ignoredTypes.value + name
        _ignoredTypes.value = next
        settings.putString(IGNORE_KEY, next.joinToString("\n"))
    }

    /**
     * The entries of [all] the screen shows, in the chosen order: hidden ones only when
     * [isHideFile]; only names holding [search]; none of an ignored type; and, when chips are picked, only entries of a picked
     * kind (folders, files, hidden entries, or files whose extension belongs to a picked type).
     */
    fun visibleFiles(
        all: List<FileSimpleInfo>,
        filters: List<FileFilter>,
        sort: FileFilterSort = sortType.value,
        isHideFile: Boolean = this.isHideFile.value,
        picked: List<FileFilterType> = filterTypes.value,
        ignored: Set<String> = ignoredTypes.value,
        search: String = searchText.value,
    ): List<FileSimpleInfo> {
        val ignoredExtensions = filters.filter { it.type.name in ignored }.flatMap { it.extensions }.toSet()
        val pickedExtensions = filters.filter { it.type in picked }.flatMap { it.extensions }.toSet()
        val shown = all.filter { entry ->
            (isHideFile || !entry.isHidden) &&
                entry.name.contains(search, ignoreCase = true) &&
                (entry.isDirectory || entry.mineType !in ignoredExtensions) &&
                (picked.isEmpty() ||
                    (FileFilterType.Folder in picked && entry.isDirectory) ||
                    (FileFilterType.File in picked && !entry.isDirectory) ||
                    (FileFilterType.Hidden in picked && entry.isHidden) ||
                    (!entry.isDirectory && entry.mineType in pickedExtensions))
        }
        return sort.sort(shown)
    }

    /** Runs the reloads that callers outside a coroutine start. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Switches to [desk] and its root folder; the listing reloads in the background.
     */
    fun updateDesk(protocol: FileProtocol, desk: DiskBase) {
        _deskType.value = desk
        _filterTypes.value = emptyList()
        _searchText.value = ""
        _path.value = rootPath(desk)
        scope.launch { updateFileAndFolder() }
    }

    /**
     * Opens the folder [path] on the current disk.
     */
    suspend fun updatePath(path: String) {
        if (_path.value != path) {
            _filterTypes.value = emptyList()
            _searchText.value = ""
        }
        _path.value = path
        updateFileAndFolder()
    }

    /**
     * Opens [bookmark]'s folder on the local disk.
     */
    suspend fun sync(bookmark: DrawerBookmark) {
        if (_deskType.value !is Local) _deskType.value = Local()
        updatePath(bookmark.path)
    }

    /**
     * Reloads the listing of the current folder.
     */
    suspend fun updateFileAndFolder() {
        pendingLoads.incrementAndGet()
        try {
            loadLock.withLock {
                val requested = _path.value
                _isLoading.value = true
                val result = getFileAndFolder(requested)
                if (_path.value == requested) {
                    fileAndFolder.clear()
                    result.onSuccess { fileAndFolder.addAll(it) }
                    _loadError.value = result.exceptionOrNull()?.let { it.message ?: it.toString() }
                }
            }
        } finally {
            _isLoading.value = pendingLoads.decrementAndGet() > 0
        }
    }

    private val loadLock = Mutex()
    private val pendingLoads = AtomicInteger()

    /**
     * The entries of the folder [path] on [desk] (the current disk unless given).
     */
    suspend fun getFileAndFolder(path: String, desk: DiskBase = _deskType.value): Result<List<FileSimpleInfo>> = withContext(Dispatchers.IO) {
        when (desk) {
            is Local -> runCatching {
                val folder = File(path)
                val children = folder.listFiles() ?: throw IOException("Cannot read $path")
                children.map { it.toFileSimpleInfo() }
            }
            is Network -> desk.getList(path)
            is Device -> storage(desk).getList(path)
            else -> Result.failure(UnsupportedOperationException("No driver for ${desk.name}"))
        }
    }

    /**
     * The entry at [path] on [desk] (the current disk unless given), or null when it does not exist.
     */
    suspend fun getFile(path: String, desk: DiskBase = _deskType.value): Result<FileSimpleInfo?> = withContext(Dispatchers.IO) {
        when (desk) {
            is Local -> runCatching { File(path).takeIf { it.exists() }?.toFileSimpleInfo() }
            is Network -> desk.getFile(path)
            is Device -> storage(desk).getFile(path)
            else -> Result.failure(UnsupportedOperationException("No driver for ${desk.name}"))
        }
    }

    /**
     * Makes the folder [name] in the folder [path].
     */
    suspend fun createFolder(path: String, name: String): Result<FileSimpleInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val desk = storageOf(_deskType.value)
            if (desk is Network) return@runCatching desk.createNew(path, name) { desk.createFolder(it) }.getOrThrow()
            val target = File(path, checkName(name))
            if (target.exists()) throw IOException("$name already exists")
            if (!target.mkdir()) throw IOException("Cannot create $name")
            target.toFileSimpleInfo()
        }
    }

    /**
     * Makes the empty file [name] in the folder [path].
     */
    suspend fun createFile(path: String, name: String): Result<FileSimpleInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val desk = storageOf(_deskType.value)
            if (desk is Network) {
                return@runCatching desk.createNew(path, name) { desk.upload(it, java.io.ByteArrayInputStream(ByteArray(0))) }.getOrThrow()
            }
            val target = File(path, checkName(name))
            if (!target.createNewFile()) throw IOException("$name already exists")
            target.toFileSimpleInfo()
        }
    }

    /**
     * Makes the entry [name] in the folder [path] of this storage with [create]; fails when it is
     * there already.
     */
    private suspend fun Network.createNew(path: String, name: String, create: suspend (String) -> Result<Unit>): Result<FileSimpleInfo> =
        runCatching {
            val target = childPath(path, checkName(name))
            if (this.getFile(target).getOrThrow() != null) throw IOException("$name already exists")
            create(target).getOrThrow()
            this.getFile(target).getOrThrow() ?: throw IOException("Cannot create $name")
        }

    /**
     * A local file with the content of [item]: the item itself on the local disk; a file of the
     * current network storage or device is downloaded into the cache folder first (changes stay in that copy).
     */
    suspend fun localCopy(item: FileSimpleInfo): Result<FileSimpleInfo> = withContext(Dispatchers.IO) {
        if (item.protocol != FileProtocol.Network && item.protocol != FileProtocol.Device) return@withContext Result.success(item)
        runCatching {
            val desk = storageOf(_deskType.value)
            require(desk is Network && desk.protocolId == item.protocolId) { AppStrings.ui_data_not_found }
            val base = File(PathUtils.getCachePath(), "${item.protocol.name.lowercase()}/${desk.protocolId}").canonicalFile
            val target = File(base, item.path.trimStart('/')).canonicalFile
            require(target.path.startsWith(base.path + File.separator)) { "Invalid path: ${item.path}" }
            target.parentFile.mkdirs()
            target.outputStream().use { desk.download(item.path, it).getOrThrow() }
            target.toFileSimpleInfo()
        }
    }

    private fun checkName(name: String): String {
        require(name.isNotBlank() && name != "." && name != ".." && !name.contains('/') && !name.contains('\\')) {
            "Invalid name: $name"
        }
        return name
    }

    /**
     * Counts [files] and everything below the folders among them, handing the growing summary to
     * [onUpdate] as it goes.
     */
    suspend fun summarizeFileProperties(
        files: List<FileSimpleInfo>,
        onUpdate: suspend (FilePropertySummary) -> Unit,
    ): Result<FilePropertySummary> = withContext(Dispatchers.IO) {
        runCatching {
            var summary = FilePropertySummary(
                selectedFileCount = files.count { !it.isDirectory },
                selectedFolderCount = files.count { it.isDirectory },
            )
            var lastReport = 0L
            files.forEach { file ->
                File(file.path).walkTopDown().onFail { failed, _ ->
                    summary = summary.copy(issues = summary.issues + failed.path)
                }.forEach { entry ->
                    ensureActive()
                    summary = if (entry.isDirectory) summary.copy(folderCount = summary.folderCount + 1)
                    else summary.copy(fileCount = summary.fileCount + 1, totalSize = summary.totalSize + entry.length())
                    if (System.currentTimeMillis() - lastReport > 200) {
                        lastReport = System.currentTimeMillis()
                        onUpdate(summary)
                    }
                }
            }
            onUpdate(summary)
            summary
        }
    }

    /**
     * Shows the local folder [path] in the system's file manager; when that can't be done, the
     * error is logged, which shows it as a notification.
     */
    fun openPath(path: String) {
        runCatching {
            if (!java.awt.Desktop.isDesktopSupported() || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
                throw UnsupportedOperationException(AppStrings.ui_no_program_opens_files)
            }
            java.awt.Desktop.getDesktop().open(File(path))
        }.onFailure {
            java.util.logging.Logger.getLogger(FileState::class.java.name)
                .log(java.util.logging.Level.SEVERE, AppStrings.ui_cannot_open_file_arg0.format(path), it)
        }
    }

    /**
     * The root of the current disk that breadcrumbs are joined onto: the file system root of the
     * current folder on the local disk.
     */
    fun rootPathInfo(): PathInfo = when (_deskType.value) {
        is Local -> PathInfo(File(_path.value).toPath().root?.toString() ?: File.separator)
        else -> PathInfo(_deskType.value.pathSeparator)
    }

    fun updateScrollPosition(location: FileScrollLocation, index: Int, offset: Int) {
        scrollPositions[location] = index to offset
    }

    /**
     * The remembered (index, offset) of the listing at [location], or null.
     */
    fun scrollPosition(location: FileScrollLocation): Pair<Int, Int>? = scrollPositions[location]

    /**
     * The root folder of [desk]: the user's home folder on the local disk, a storage's first root.
     */
    fun rootPath(desk: DiskBase = _deskType.value): String = when (desk) {
        is Local -> PathUtils.getHomePath()
        is Network -> desk.rootPaths.first().path
        else -> desk.pathSeparator
    }

    private val deviceState: DeviceState by lazy { KoinPlatform.getKoin().get() }

    /** The connected [device]'s files as a storage (its calls go to the peer, which checks the role it gave). */
    private fun storage(device: Device): Network = deviceState.storage(device)

    /** [desk] as a storage when it is a device, else [desk] itself. */
    private fun storageOf(desk: DiskBase): DiskBase = if (desk is Device) storage(desk) else desk

    // ---- Operations (copy, move, delete, rename) run as tasks ----

    private val taskState: TaskState by lazy { KoinPlatform.getKoin().get() }
    private val operationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val askLock = Mutex()

    /**
     * The items of a copy, move or drop whose clashes wait for the user's answers (the window
     * shows them in the conflict dialog).
     */
    val dropOperationState = FileOperationState()

    private val localDropPipeline = FileDropPipeline { endpoint, files ->
        val tasks = transferFiles(files, endpoint.path, TaskType.Copy, targetProtocol = endpoint.protocol, targetProtocolId = endpoint.protocolId)
        if (tasks.isEmpty()) return@FileDropPipeline FileExtendOperationResult.Cancelled
        val ended = tasks.map { task ->
            taskState.engine.tasks.first { list ->
                list.firstOrNull { it.key == task.key }?.status.let { it != StatusEnum.LOADING && it != StatusEnum.PAUSE }
            }.firstOrNull { it.key == task.key }
        }
        val failed = ended.firstOrNull { it?.status == StatusEnum.FAILURE }
        if (failed == null) FileExtendOperationResult.Success
        else FileExtendOperationResult.Failure(IOException(taskState.getFailureSummary(failed)?.let { "${it.first}: ${it.second}" }))
    }
    private var dropPipeline: FileDropPipeline? = null

    /**
     * Runs the copies of files dropped on a target and hands out their receipts.
     */
    val dropCopyCoordinator = FileDropCopyCoordinator { dropPipeline ?: localDropPipeline }

    /**
     * Sends drops to [pipeline] instead of the local copy; null goes back to the local copy.
     */
    fun bindDropPipeline(pipeline: FileDropPipeline?) {
        dropPipeline = pipeline
    }

    /**
     * Copies [files] dropped on [endpoint] into its folder.
     */
    fun dropFiles(endpoint: FileDropEndpoint, files: List<FileSimpleInfo>) {
        dropCopyCoordinator.submit(endpoint, files)
    }

    /**
     * The files copied to the system clipboard, to be pasted into the current folder.
     */
    suspend fun prepareClipboardFilePaste(): PreparedExternalFileBatch = withContext(Dispatchers.IO) {
        val files = readClipboardContent()?.filePaths.orEmpty().map { File(it) }.filter { it.exists() }.map { it.toFileSimpleInfo() }
        PreparedExternalFileBatch(files, path.value)
    }

    /**
     * A copy-to-destinations request for [files] on [desk]: the local disk or a network storage.
     */
    fun createCopyDestinationRequest(files: List<FileSimpleInfo>, desk: DiskBase): CopyDestinationRequest {
        require(desk is Local || desk is Network || desk is Device) { AppStrings.ui_source_endpoint_unavailable }
        val ref = when (desk) {
            is Network -> FileEndpointRef(FileProtocol.Network, desk.protocolId)
            is Device -> FileEndpointRef(FileProtocol.Device, desk.id)
            else -> FileEndpointRef(FileProtocol.Local, "")
        }
        val endpoint = CopyEndpointIdentity(ref, desk.name)
        return CopyDestinationRequest(files.map { CopyFileSnapshot(endpoint, it) }, this)
    }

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
        val desk = storageOf(_deskType.value)
        if (desk is Network) return@withContext runCatching {
            val name = newName.trim()
            require(name.isNotEmpty() && !name.contains('/') && !name.contains('\\')) { AppStrings.ui_rename_invalid_name }
            val target = childPath(info.path.trimEnd('/').substringBeforeLast('/'), name)
            if (target == info.path) return@runCatching info
            check(desk.getFile(target).getOrThrow() == null) { AppStrings.ui_rename_name_taken }
            desk.rename(info.path, target).getOrThrow()
            desk.getFile(target).getOrThrow() ?: desk.fileInfo(target, info.isDirectory, info.size)
        }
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
     * Copies or moves [files] into the folder [targetPath] on the disk [targetProtocol] /
     * [targetProtocolId] (the current desk unless given), one task per item. When items clash with
     * ones already there, the user is asked per item (overwrite, skip, keep both) through
     * [dropOperationState] first; a cancel there starts nothing. Returns the queued tasks.
     */
    suspend fun transferFiles(
        files: List<FileSimpleInfo>,
        targetPath: String,
        type: TaskType,
        operationState: FileOperationState = dropOperationState,
        targetProtocol: FileProtocol = when (deskType.value) {
            is Network -> FileProtocol.Network
            is Device -> FileProtocol.Device
            else -> FileProtocol.Local
        },
        targetProtocolId: String = (storageOf(deskType.value) as? Network)?.protocolId.orEmpty(),
    ): List<Task> {
        val network = when (targetProtocol) {
            FileProtocol.Network -> KoinPlatform.getKoin().get<NetworkState>().networks.firstOrNull { it.protocolId == targetProtocolId }
            FileProtocol.Device -> deviceState.devices.firstOrNull { it.id == targetProtocolId }?.let(::storage)
            else -> null
        }
        val operations = withContext(Dispatchers.IO) {
            files.map { src ->
                val dest = File(targetPath, File(src.path).name)
                // On a network storage a clash is what its getFile finds there.
                val destPath = if (network != null) childPath(targetPath, dest.name) else dest.path
                val existing = if (network != null) network.getFile(destPath).getOrNull() else dest.takeIf { it.exists() }?.toFileSimpleInfo()
                val onItself = src.protocol == targetProtocol && src.protocolId == targetProtocolId &&
                    if (network != null) destPath == src.path.trimEnd('/') else dest.absoluteFile.normalize() == File(src.path).absoluteFile.normalize()
                FileOperation(
                    src = src,
                    dest = existing ?: FileSimpleInfo(dest.name, destPath, src.isDirectory, protocol = targetProtocol, protocolId = targetProtocolId),
                    // Pasting a copy into its own folder keeps both; a move there does nothing.
                    type = if (onItself && type == TaskType.Copy) FileOperationType.Reserve else FileOperationType.Jump,
                    conflict = existing != null && !onItself,
                )
            }
        }
        val answered = askConflicts(operations, operationState)
        return answered.map { operation ->
            val task = taskState.addTask(
                Task(
                    type = type,
                    status = StatusEnum.LOADING,
                    params = mapOf(
                        "path" to operation.src.path,
                        "target" to targetPath,
                        "conflict" to operation.type.name,
                    ) + if (targetProtocol == FileProtocol.Local) emptyMap() else mapOf(
                        "targetProtocol" to targetProtocol.name,
                        "targetProtocolId" to targetProtocolId,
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
    private suspend fun askConflicts(operations: List<FileOperation>, state: FileOperationState): List<FileOperation> {
        if (operations.none { it.isConflict() }) return operations
        return askLock.withLock {
            state.files.clear()
            state.files.addAll(operations)
            state.updateWarningOperationDialog(true)
            state.isWarningOperationDialog.first { !it }
            val answered = state.files.toList()
            state.files.clear()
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

    private companion object {
        const val SORT_KEY = "file.sort"
        const val HIDE_KEY = "file.showHidden"
        const val IGNORE_KEY = "file.ignoredTypes"
    }
}
