package com.teldalor.ui.state.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.teldalor.data.file.FileProtocol
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ignore.IgnoreRules
import com.teldalor.service.network.StorageReference
import com.teldalor.service.operation.LocalSide
import com.teldalor.service.operation.NetworkSide
import com.teldalor.service.sync.SyncEngine
import com.teldalor.service.sync.SyncRetryScope
import com.teldalor.service.sync.SyncRunCondition
import com.teldalor.service.sync.SyncRunControl
import com.teldalor.service.sync.SyncSide
import com.teldalor.service.sync.SyncTargetPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import strings.AppStrings
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The sync tasks and their runs: [tasks] and the run records in the database, the runs in work
 * (one per task, carried out by the [SyncEngine] through the [TaskState]), previews and pending
 * deletions. [revision] is Compose state bumped on every change.
 */
class SyncState(
    private val database: TeldaLorDatabase,
    private val taskState: TaskState,
    private val deviceState: DeviceState,
    private val networkState: NetworkState,
    private val notificationState: NotificationState,
) {
    private val queries = database.syncQueries
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val runs = ConcurrentHashMap<Long, Pair<Job, SyncRunControl>>()
    private val records: SnapshotStateMap<Long, List<SyncRunRecord>> = mutableStateMapOf()
    private val notificationIds = java.util.concurrent.atomic.AtomicLong()

    internal val engine = SyncEngine(queries, taskState, ::side)

    val tasks: SnapshotStateList<SyncTask> = mutableStateListOf()

    var revision by mutableIntStateOf(0)
        private set

    /** Conditions a task waits for; none can be read on a desktop, so no task waits. */
    val waitingRunConditions: SnapshotStateMap<Long, Set<SyncRunCondition>> = mutableStateMapOf()

    init {
        tasks.addAll(queries.selectTasks().executeAsList())
        for (task in tasks) {
            // A run the program did not finish is marked interrupted; its undone rows stay as recovery.
            val list = queries.selectRuns(task.id).executeAsList().map { record ->
                if (record.status == SyncRunStatus.Running || record.status == SyncRunStatus.Queued) {
                    record.copy(status = SyncRunStatus.Interrupted).also(queries::updateRun)
                } else record
            }
            records[task.id] = list
            if (task.lastStatus == SyncRunStatus.Running) replace(task.copy(lastStatus = SyncRunStatus.Interrupted))
        }
    }

    fun getTask(id: Long): SyncTask? = tasks.firstOrNull { it.id == id }

    /** A new task as the form starts it: owned by this device, Update mode, defaults of the model. */
    fun newTaskTemplate(): SyncTask = SyncTask(ownerDeviceId = deviceState.deviceId, createdAt = System.currentTimeMillis())

    /** This computer, the connected devices and the network storages. */
    fun availableEndpoints(): List<SyncEndpoint> =
        listOf(SyncEndpoint(SyncEndpointType.Local, "", AppStrings.ui_local)) +
            deviceState.devices.map { SyncEndpoint(SyncEndpointType.Device, it.id, it.name) } +
            networkState.entries.map { SyncEndpoint(SyncEndpointType.Network, it.network.protocolId, it.network.name) }

    /**
     * The first problem of a task's fields, or null. [strictEndpointValidation] also asks the
     * endpoints to be among [availableEndpoints].
     */
    fun validateTask(
        name: String,
        sourceType: SyncEndpointType,
        sourceRef: String,
        sourcePath: String,
        targetType: SyncEndpointType,
        targetRef: String,
        targetPath: String,
        strictEndpointValidation: Boolean = true,
    ): String? {
        val endpoints = availableEndpoints()
        fun present(type: SyncEndpointType, ref: String) = type == SyncEndpointType.Local || endpoints.any { it.type == type && it.ref == ref }
        return when {
            name.isBlank() -> AppStrings.error_sync_name_required
            sourceType != SyncEndpointType.Local && sourceRef.isBlank() -> AppStrings.ui_please_select_source_endpoint_first
            sourcePath.isBlank() -> AppStrings.ui_select_source_path
            targetType != SyncEndpointType.Local && targetRef.isBlank() -> AppStrings.ui_please_select_target_endpoint_first
            targetPath.isBlank() -> AppStrings.ui_select_target_path
            strictEndpointValidation && (!present(sourceType, sourceRef) || !present(targetType, targetRef)) -> AppStrings.sync_entry_missing
            else -> null
        }
    }

    /**
     * Stores [task] (new when its id is 0). Fails with [SyncReverseTaskException] when tasks sync
     * the other way between the same folders, unless [confirmReverseTasks]. A task of another
     * device keeps its owner unless [takeOwnership].
     */
    suspend fun createOrUpdateTask(task: SyncTask, confirmReverseTasks: Boolean = false, takeOwnership: Boolean = false): Result<SyncTask> =
        withContext(Dispatchers.IO) {
            runCatching {
                validateTask(task.name, task.sourceType, task.sourceRef, task.sourcePath, task.targetType, task.targetRef, task.targetPath, false)
                    ?.let { throw IllegalArgumentException(it) }
                if (!confirmReverseTasks) {
                    val reverse = tasks.filter {
                        it.id != task.id && it.sourceType == task.targetType && it.sourceRef == task.targetRef && it.sourcePath == task.targetPath &&
                            it.targetType == task.sourceType && it.targetRef == task.sourceRef && it.targetPath == task.sourcePath
                    }
                    if (reverse.isNotEmpty()) throw SyncReverseTaskException(reverse)
                }
                val existing = getTask(task.id)
                val owner = if (existing == null || takeOwnership || existing.ownerDeviceId.isEmpty()) deviceState.deviceId else existing.ownerDeviceId
                val stored = task.copy(ownerDeviceId = owner, createdAt = existing?.createdAt ?: task.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis())
                if (existing == null) stored.copy(id = queries.insertTask(stored)).also { tasks.add(it); records[it.id] = emptyList() }
                else stored.also { queries.updateTask(it); replace(it) }
            }.also { revision++ }
        }

    /** Saves a task whose definition changed, keeping its progress; the error text, or null. */
    suspend fun saveDefinitionChange(pending: SyncTask, takeOwnership: Boolean): String? =
        createOrUpdateTask(pending, confirmReverseTasks = true, takeOwnership = takeOwnership).exceptionOrNull()?.let { it.message ?: AppStrings.ui_save_failed }

    /** The ignore files (such as `.gitignore`) in a source folder. */
    suspend fun discoverSourceIgnoreFileNames(
        sourceType: SyncEndpointType,
        sourceRef: String,
        sourcePath: String,
        sourceReference: StorageReference? = null,
    ): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            val side = side(sourceType, sourceRef, sourcePath) ?: error(AppStrings.sync_entry_missing)
            val names = when (val transfer = side.side) {
                is NetworkSide -> transfer.network.getList(side.root).getOrThrow().filter { !it.isDirectory }.map { it.name }
                else -> java.io.File(side.root).listFiles()?.filter { it.isFile }?.map { it.name } ?: error(AppStrings.ui_file_not_found)
            }
            names.filter(IgnoreRules::isIgnoreFileName).sorted()
        }
    }

    /** The run records of a task, newest first. */
    fun recordsFor(taskId: Long): List<SyncRunRecord> = records[taskId].orEmpty()

    /** Removes a task's run records, their rows and recovery groups. */
    suspend fun clearRunRecords(taskId: Long) {
        withContext(Dispatchers.IO) { queries.deleteRuns(taskId) }
        records[taskId] = emptyList()
        revision++
    }

    fun deleteTask(id: Long) {
        cancelActiveRun(id)
        queries.deleteTask(id)
        tasks.removeAll { it.id == id }
        records.remove(id)
        revision++
    }

    fun duplicateTask(id: Long) {
        val task = getTask(id) ?: return
        scope.launch {
            createOrUpdateTask(
                task.copy(id = 0, name = AppStrings.sync_task_copy_name_arg0.format(task.name), lastStatus = SyncRunStatus.Idle, createdAt = 0),
                confirmReverseTasks = true,
            )
        }
    }

    fun updateEnabled(id: Long, enabled: Boolean) {
        val task = getTask(id)?.copy(enabled = enabled) ?: return
        queries.updateTask(task)
        replace(task)
    }

    fun cancelActiveRun(id: Long) {
        val (job, control) = runs[id] ?: return
        job.cancel()
        control.operationKeys.mapNotNull(taskState::getTask).forEach(taskState::requestCancel)
    }

    /**
     * Starts a run of the task unless one is active; returns its job, or null when a run is
     * already active (or the task is gone).
     */
    fun runNowIfIdle(id: Long, ignoreConditions: Boolean): Job? = startRun(id, TRIGGER_MANUAL)

    /** Runs the failed items of run [runId] again. */
    fun retryFailedItems(taskId: Long, runId: Long, ignorePathFilters: Boolean = false) {
        val paths = queries.selectFailures(runId).executeAsList().map { it.item.path }.toSet()
        startRun(taskId, TRIGGER_RETRY, retryOf = runId, scope = SyncRetryScope(paths = paths))
    }

    /**
     * Runs the targets [storageTargetKeys] (a [StorageTargetRun.operationTaskKey]) of run [runId]
     * again, for a target in [sourceKeysByTargetKey] only those source entries.
     */
    fun retryStorageTargets(
        taskId: Long,
        runId: Long,
        storageTargetKeys: Set<Long>,
        sourceKeysByTargetKey: Map<Long, Set<String>>,
        ignorePathFilters: Boolean,
    ) {
        val scope = SyncRetryScope(
            targets = storageTargetKeys.map { it.toInt() }.toSet(),
            sourceKeys = sourceKeysByTargetKey.mapKeys { it.key.toInt() },
        )
        startRun(taskId, TRIGGER_RETRY, retryOf = runId, scope = scope)
    }

    /** Pauses, resumes or cancels the active run of a task with its transfers. */
    fun controlStorageRun(taskId: Long, control: StorageGroupControl) {
        val (_, run) = runs[taskId] ?: return
        val active = run.operationKeys.mapNotNull(taskState::getTask)
        when (control) {
            StorageGroupControl.Pause -> { run.paused.value = true; active.forEach(taskState::requestPause) }
            StorageGroupControl.Resume -> { run.paused.value = false; active.forEach(taskState::requestResume) }
            StorageGroupControl.Cancel -> cancelActiveRun(taskId)
        }
    }

    fun isTaskOwnedByCurrentDevice(task: SyncTask): Boolean = task.ownerDeviceId.isEmpty() || task.ownerDeviceId == deviceState.deviceId

    /** The task-engine tasks the active run of a task has in work. */
    fun activeOperationTasks(taskId: Long): List<Task> = runs[taskId]?.second?.operationKeys?.mapNotNull(taskState::getTask).orEmpty()

    /** The failed items of a run. */
    suspend fun failedItemsFor(taskId: Long, runId: Long): List<SyncFailureItem>? = withContext(Dispatchers.IO) {
        queries.selectFailures(runId).executeAsList().map { SyncFailureItem(it.item.path, it.item.message, it.item.participant) }
    }

    // ---- engine side ----------------------------------------------------------------------

    /** The side of an endpoint's folder, null when the device or storage is not there. */
    private fun side(type: SyncEndpointType, ref: String, path: String): SyncSide? = when (type) {
        SyncEndpointType.Local -> SyncSide(LocalSide, path, FileProtocol.Local, "")
        SyncEndpointType.Network -> networkState.networks.firstOrNull { it.protocolId == ref }
            ?.let { SyncSide(NetworkSide(it), path, FileProtocol.Network, it.protocolId) }
        SyncEndpointType.Device -> deviceState.devices.firstOrNull { it.id == ref }
            ?.let { SyncSide(NetworkSide(deviceState.storage(it)), path, FileProtocol.Device, it.id) }
    }

    internal fun isRunning(taskId: Long): Boolean = runs.containsKey(taskId)

    internal fun pendingRunId(taskId: Long): Long? = queries.selectPending(taskId).executeAsOneOrNull()

    /**
     * Starts a run of a task unless one is active. Without [confirmed], a Mirror or Bidirectional
     * plan past the delete threshold (or with a scope unexpectedly empty) is stored as pending
     * deletions and not carried out.
     */
    internal fun startRun(
        taskId: Long,
        trigger: String,
        retryOf: Long = 0,
        scope: SyncRetryScope? = null,
        confirmed: Boolean = false,
    ): Job? = synchronized(runs) {
        val task = getTask(taskId) ?: return null
        if (runs.containsKey(taskId)) return null
        val control = SyncRunControl()
        val job = this.scope.launch(start = kotlinx.coroutines.CoroutineStart.LAZY) {
            var record = SyncRunRecord(taskId = taskId, trigger = trigger, status = SyncRunStatus.Running, startedAt = System.currentTimeMillis(), retryOfRunId = retryOf)
            record = record.copy(runId = queries.insertRun(record))
            setStatus(taskId, SyncRunStatus.Running)
            putRecord(record)
            try {
                val plans: List<SyncTargetPlan> = engine.plan(task, scope)
                if (!confirmed && (pendingRunId(taskId) != null || engine.needsConfirmation(task, plans))) {
                    record = record.copy(
                        status = SyncRunStatus.Interrupted, endedAt = System.currentTimeMillis(),
                        targets = plans.map { StorageTargetRun(it.destination, SyncRunStatus.Interrupted, message = AppStrings.sync_pending_deletions_arg0.format(it.deletions), operationTaskKey = it.index.toLong()) },
                    )
                    queries.putPending(taskId, record.runId)
                } else {
                    queries.removePending(taskId)
                    if (scope == null) queries.clearRecovery(taskId)
                    record = engine.execute(task, plans, record, control)
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                finish(record.copy(status = SyncRunStatus.Canceled, endedAt = System.currentTimeMillis()))
                throw e
            } catch (e: Exception) {
                Logger.getLogger(SyncState::class.java.name).log(Level.WARNING, e.message, e)
                record = record.copy(status = SyncRunStatus.Failure, endedAt = System.currentTimeMillis())
            }
            finish(record)
        }
        runs[taskId] = job to control
        job.invokeOnCompletion { runs.remove(taskId) }
        job.start()
        job
    }

    private fun finish(record: SyncRunRecord) {
        queries.updateRun(record)
        putRecord(record)
        setStatus(record.taskId, record.status)
        notify(record)
    }

    /** Tells of a finished run as the task's notify level asks: every run, or failures and pending deletions only. */
    private fun notify(record: SyncRunRecord) {
        val task = getTask(record.taskId) ?: return
        val attention = record.status == SyncRunStatus.Failure || record.status == SyncRunStatus.PartialSuccess || record.status == SyncRunStatus.Interrupted
        val wanted = when (task.notifyLevel) {
            SyncNotifyLevel.All -> record.status != SyncRunStatus.Canceled
            SyncNotifyLevel.FailuresAndConfirmations -> attention
            SyncNotifyLevel.Off -> false
        }
        if (!wanted) return
        notificationState.upsert(
            Notification(
                id = notificationIds.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) },
                title = task.name,
                text = record.targets.firstOrNull { record.status == SyncRunStatus.Interrupted }?.message
                    ?: AppStrings.sync_run_finished_arg0_arg1.format(record.successCount, record.failureCount),
                metadata = mapOf("sync_task_id" to task.id.toString()),
            )
        )
    }

    private fun putRecord(record: SyncRunRecord) {
        records[record.taskId] = listOf(record) + recordsFor(record.taskId).filterNot { it.runId == record.runId }
        revision++
    }

    private fun setStatus(taskId: Long, status: SyncRunStatus) {
        val task = getTask(taskId)?.copy(lastStatus = status) ?: return
        queries.updateTask(task)
        replace(task)
    }

    private fun replace(task: SyncTask) {
        val index = tasks.indexOfFirst { it.id == task.id }
        if (index >= 0) tasks[index] = task
        revision++
    }

    internal fun rejectPending(taskId: Long, pendingRunId: Long): Boolean {
        if (pendingRunId(taskId) != pendingRunId) return false
        queries.removePending(taskId)
        recordsFor(taskId).firstOrNull { it.runId == pendingRunId }?.copy(status = SyncRunStatus.Canceled)?.let(::finish)
        return true
    }

    internal fun newPreviewToken(): String = UUID.randomUUID().toString()

    internal val syncQueries get() = queries

    companion object {
        const val TRIGGER_MANUAL = "Manual"
        const val TRIGGER_SCHEDULE = "Schedule"
        const val TRIGGER_DEVICE = "Device"
        const val TRIGGER_NETWORK = "Network"
        const val TRIGGER_RETRY = "Retry"
        const val TRIGGER_PREVIEW = "Preview"
    }
}
