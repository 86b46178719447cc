package com.teldalor.ui.state.file

import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.file.toFileSimpleInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.Local
import com.teldalor.data.main.network.Network
import com.teldalor.service.network.fileInfo
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform
import com.teldalor.service.mcp.file.FileEndpointRef
import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskType
import com.teldalor.utils.PathUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import strings.AppStrings
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * One disk a copy can read from or write to, with the name it is shown under.
 * [connectionBinding] tells endpoints apart (also as list keys).
 */
data class CopyEndpointIdentity(
    val endpoint: FileEndpointRef,
    val endpointName: String,
) {
    val connectionBinding: String get() = "${endpoint.protocol.name}:${endpoint.sourceId}"

    val pathSeparator: String get() = if (endpoint.protocol == FileProtocol.Local) File.separator else "/"
}

data class CopyFileLocation(val path: String)

data class CopyFileMetadata(val displayName: String)

/**
 * A file or folder on an endpoint, as a copy source or a destination folder.
 */
data class CopyFileSnapshot(
    val endpoint: CopyEndpointIdentity,
    val file: FileSimpleInfo,
) {
    val isDirectory: Boolean get() = file.isDirectory
    val location: CopyFileLocation get() = CopyFileLocation(file.path)
    val metadata: CopyFileMetadata get() = CopyFileMetadata(file.name)
    val sizeBytes: Long get() = file.size

    /** Where it is, in words: the endpoint's name and the path. */
    val connectionLocalization: String get() = "${endpoint.endpointName} · ${file.path}"

    fun sameLocation(other: CopyFileSnapshot): Boolean =
        endpoint.connectionBinding == other.endpoint.connectionBinding &&
            File(file.path).absoluteFile.normalize() == File(other.file.path).absoluteFile.normalize()
}

/**
 * A folder files can be copied into. [unavailableReason] is the text telling why it cannot be
 * chosen, or null.
 */
data class CopyDestination(
    val directory: CopyFileSnapshot,
    val connectionName: String,
    val unavailableReason: String? = null,
) {
    val id: String get() = "${directory.endpoint.connectionBinding}:${directory.file.path}"
    val name: String get() = directory.file.name
    val displayName: String get() = directory.file.name.ifEmpty { directory.file.path }
}

/**
 * Reasons a destination cannot be chosen, as the text shown for it.
 */
object CopyDestinationUnavailableReason {
    val AlreadySelected: String get() = AppStrings.ui_already_selected
}

enum class CopyDestinationSelectionResult { Added, AlreadySelected, Unavailable }

/**
 * The candidate folders of one endpoint, while they load and after.
 */
data class CopyDestinationLoad(
    val endpoint: CopyEndpointIdentity,
    val connectionName: String,
    val destinations: List<CopyDestination> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val protectedRemovableDirectories: Int? = null,
)

/** The scroll position of the destination list. */
data class CopyDestinationControls(
    val firstVisibleItemIndex: Int = 0,
    val firstVisibleItemOffset: Int = 0,
)

/** A destination whose copy was started, with its tasks. */
data class CopyDestinationReceipt(
    val destination: CopyDestination,
    val tasks: List<Task>,
)

/**
 * What a copy-to-destinations page has chosen: its sources and the selected destination folders.
 */
class CopyDestinationState(
    val requestId: Long,
    initialSources: List<CopyFileSnapshot>,
) {
    private val _sourceSnapshots = MutableStateFlow(initialSources)
    val sourceSnapshots: StateFlow<List<CopyFileSnapshot>> = _sourceSnapshots.asStateFlow()

    val sources: List<CopyFileSnapshot> get() = _sourceSnapshots.value

    private val _selected = MutableStateFlow<List<CopyDestination>>(emptyList())
    val selected: StateFlow<List<CopyDestination>> = _selected.asStateFlow()

    private val _controls = MutableStateFlow(CopyDestinationControls())
    val controls: StateFlow<CopyDestinationControls> = _controls.asStateFlow()

    fun select(destination: CopyDestination): CopyDestinationSelectionResult = when {
        _selected.value.any { it.directory.sameLocation(destination.directory) } -> CopyDestinationSelectionResult.AlreadySelected
        destination.unavailableReason != null -> CopyDestinationSelectionResult.Unavailable
        else -> {
            _selected.update { it + destination }
            CopyDestinationSelectionResult.Added
        }
    }

    /**
     * Selects every available one of [destinations]; Unavailable when none could be.
     */
    fun selectAll(destinations: List<CopyDestination>): CopyDestinationSelectionResult {
        val results = destinations.map(::select)
        return when {
            CopyDestinationSelectionResult.Added in results -> CopyDestinationSelectionResult.Added
            results.isNotEmpty() && results.all { it == CopyDestinationSelectionResult.AlreadySelected } -> CopyDestinationSelectionResult.AlreadySelected
            else -> CopyDestinationSelectionResult.Unavailable
        }
    }

    fun remove(directory: CopyFileSnapshot) {
        _selected.update { list -> list.filterNot { it.directory.sameLocation(directory) } }
    }

    /**
     * [destinations] without the folders the sources sit in or are (copying there would copy
     * onto itself).
     */
    fun visibleDestinations(destinations: List<CopyDestination>): List<CopyDestination> =
        destinations.filterNot { destination ->
            sources.any { source -> source.isDirectory && source.sameLocation(destination.directory) }
        }

    fun updateControls(index: Int, offset: Int) {
        _controls.value = CopyDestinationControls(index, offset)
    }

    internal fun replaceSources(snapshots: List<CopyFileSnapshot>) {
        _sourceSnapshots.value = snapshots
    }

}

/**
 * Finds the candidate destination folders of the endpoints a copy can go to: on the local disk
 * the home folder and its usual folders, on each connected network storage its root and the
 * folders in it, plus the sources' own folder.
 */
class CopyDestinationDiscovery(private val sources: () -> List<CopyFileSnapshot>) {
    private val local = CopyEndpointIdentity(FileEndpointRef(FileProtocol.Local, ""), Local().name)
    private val networkState: NetworkState? = KoinPlatform.getKoin().getOrNull()
    private val deviceState: DeviceState? = KoinPlatform.getKoin().getOrNull()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _loads = MutableStateFlow<List<CopyDestinationLoad>>(emptyList())
    val loads: StateFlow<List<CopyDestinationLoad>> = _loads.asStateFlow()

    init {
        reload(local)
        networkState?.connectedEntries?.toList()?.forEach { entry ->
            reload(CopyEndpointIdentity(FileEndpointRef(FileProtocol.Network, entry.network.protocolId), entry.network.name))
        }
        deviceState?.devices?.toList()?.forEach { reload(CopyEndpointIdentity(FileEndpointRef(FileProtocol.Device, it.id), it.name)) }
    }

    /** The connected storage or device (as a storage) of [endpoint], or null. */
    private fun network(endpoint: CopyEndpointIdentity): Network? = when (endpoint.endpoint.protocol) {
        FileProtocol.Network -> networkState?.connectedEntries?.firstOrNull { it.network.protocolId == endpoint.endpoint.sourceId }?.network
        FileProtocol.Device -> deviceState?.let { state -> state.devices.firstOrNull { it.id == endpoint.endpoint.sourceId }?.let(state::storage) }
        else -> null
    }

    fun reload(endpoint: CopyEndpointIdentity) {
        network(endpoint)?.let { return reloadNetwork(endpoint, it) }
        if (endpoint.endpoint.protocol != FileProtocol.Local) return
        val home = File(PathUtils.getHomePath())
        val folders = (listOf(home) + listOf("Desktop", "Documents", "Downloads", "Pictures", "Music", "Videos").map { File(home, it) } +
            sources().filter { it.endpoint.endpoint.protocol == FileProtocol.Local }.mapNotNull { File(it.file.path).parentFile })
            .filter { it.isDirectory }
            .distinctBy { it.absoluteFile.normalize() }
        val destinations = folders.map { destination(local, it) }
        _loads.update { list -> list.filterNot { it.endpoint == endpoint } + CopyDestinationLoad(endpoint, endpoint.endpointName, destinations) }
    }

    /**
     * Lists [network]'s root in the background: the root, the folders in it and the sources' own
     * folders there are its destinations.
     */
    private fun reloadNetwork(endpoint: CopyEndpointIdentity, network: Network) {
        put(CopyDestinationLoad(endpoint, endpoint.endpointName, loading = true))
        scope.launch {
            val root = network.fileInfo(network.pathSeparator, isDirectory = true)
            val own = sources().filter { it.endpoint.endpoint == endpoint.endpoint }
                .map { network.fileInfo(it.file.path.substringBeforeLast('/').ifEmpty { root.path }, isDirectory = true) }
            put(
                network.getList(root.path).fold(
                    onSuccess = { list ->
                        val folders = (listOf(root) + list.filter { it.isDirectory && !it.isHidden } + own).distinctBy { it.path }
                        CopyDestinationLoad(endpoint, endpoint.endpointName, folders.map { CopyDestination(CopyFileSnapshot(endpoint, it), endpoint.endpointName) })
                    },
                    onFailure = { CopyDestinationLoad(endpoint, endpoint.endpointName, error = it.message ?: it.toString()) },
                )
            )
        }
    }

    private fun put(load: CopyDestinationLoad) {
        _loads.update { list -> list.filterNot { it.endpoint == load.endpoint } + load }
    }

    internal fun close() {
        scope.cancel()
    }

    fun destinationDesk(endpoint: CopyEndpointIdentity): DiskBase? =
        if (endpoint.endpoint.protocol == FileProtocol.Local) Local() else network(endpoint)

    /**
     * The destination for the folder picked in [files] on [base]'s endpoint, or null.
     */
    fun resolveDestination(base: CopyDestination, files: List<FileSimpleInfo>): CopyDestination? {
        val folder = files.firstOrNull { it.isDirectory } ?: return null
        val endpoint = base.directory.endpoint
        if (endpoint.endpoint.protocol == FileProtocol.Network || endpoint.endpoint.protocol == FileProtocol.Device) return CopyDestination(CopyFileSnapshot(endpoint, folder), endpoint.endpointName)
        return destination(endpoint, File(folder.path))
    }

    private fun destination(endpoint: CopyEndpointIdentity, folder: File): CopyDestination =
        CopyDestination(
            directory = CopyFileSnapshot(endpoint, folder.toFileSimpleInfo()),
            connectionName = endpoint.endpointName,
            unavailableReason = if (folder.canWrite()) null else AppStrings.ui_target_unavailable,
        )
}

/**
 * One copy-to-destinations request: its sources, chosen destinations, candidate discovery and
 * clash answers. [submit] starts one copy task per source and destination.
 */
class CopyDestinationRequest(
    sources: List<CopyFileSnapshot>,
    private val fileState: FileState,
) : AutoCloseable {
    val state = CopyDestinationState(nextId.getAndIncrement(), sources)
    val discovery = CopyDestinationDiscovery { state.sources }
    val operationState = FileOperationState()

    /**
     * Starts the copies into every selected destination and posts a notification; returns what
     * was started.
     */
    suspend fun submit(notifications: NotificationState): List<CopyDestinationReceipt> {
        val files = state.sources.map { it.file }
        val receipts = state.selected.value.map { destination ->
            CopyDestinationReceipt(
                destination,
                fileState.transferFiles(
                    files, destination.directory.file.path, TaskType.Copy, operationState,
                    destination.directory.endpoint.endpoint.protocol, destination.directory.endpoint.endpoint.sourceId,
                ),
            )
        }
        val started = receipts.filter { it.tasks.isNotEmpty() }
        if (started.isNotEmpty()) {
            notifications.upsert(
                Notification(
                    id = System.currentTimeMillis(),
                    title = AppStrings.ui_copy,
                    text = AppStrings.copy_destination_submitted.format(started.joinToString { it.destination.directory.file.path }),
                )
            )
        }
        return started
    }

    /**
     * Takes [source] out of the sources.
     */
    fun removeSource(source: CopyFileSnapshot) {
        state.replaceSources(state.sources.filterNot { it.sameLocation(source) })
    }

    /**
     * Replaces the sources with [files] from [endpoint].
     */
    fun replaceSources(endpoint: CopyEndpointIdentity, files: List<FileSimpleInfo>) {
        state.replaceSources(files.map { CopyFileSnapshot(endpoint, it) })
    }

    override fun close() {
        discovery.close()
        operationState.files.clear()
        operationState.updateWarningOperationDialog(false)
    }

    private companion object {
        val nextId = AtomicLong(1)
    }
}
