package com.teldalor.ui.state.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.teldalor.service.operation.OperationEngine
import com.teldalor.service.operation.OperationJournal
import com.teldalor.service.operation.TransferWaitReason
import com.teldalor.utils.PathUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform
import java.io.File

/**
 * The tasks of the program and what the screens do with them, over the [OperationEngine] whose
 * journal lives in the `tasks` folder of the data folder and which finds a task's network storages
 * in [NetworkState] and its devices in [DeviceState]. [revision] is Compose state bumped on every change of the task list.
 */
class TaskState(
    val engine: OperationEngine = OperationEngine(
        OperationJournal(File(PathUtils.getDataPath(), "tasks")),
        networks = { id -> KoinPlatform.getKoin().getOrNull<NetworkState>()?.networks?.firstOrNull { it.protocolId == id } },
        devices = { id -> KoinPlatform.getKoin().getOrNull<DeviceState>()?.let { state -> state.devices.firstOrNull { it.id == id }?.let(state::storage) } },
    ),
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cleanupLock = Mutex()

    var revision by mutableIntStateOf(0)
        private set

    val tasks: List<Task> get() = engine.tasks.value

    private val _cleanupFailures = MutableStateFlow<List<TaskCleanupFailure>>(emptyList())
    val cleanupFailures: StateFlow<List<TaskCleanupFailure>> = _cleanupFailures

    private val _deletionBusy = MutableStateFlow(false)
    val deletionBusy: StateFlow<Boolean> = _deletionBusy

    val residuals: StateFlow<Map<Long, TaskResidualSummary>> = engine.residuals
    val residualNoticeKeys: StateFlow<List<Long>> = engine.residualNoticeKeys

    init {
        scope.launch { engine.tasks.collect { revision++ } }
    }

    fun getTask(key: Long): Task? = engine.getTask(key)

    /**
     * Queues [task] and returns it with its key.
     */
    fun addTask(task: Task): Task = engine.start(task)

    fun continueTask(task: Task) = engine.continueTask(task.key)

    fun getFailureRevision(key: Long): Int = engine.failureRevision(key)

    fun getFailureCount(task: Task): Int = (getTask(task.key) ?: task).failureCount()

    /**
     * The failure count read from the task's journal (slow; called off the UI thread).
     */
    fun getFailureCountSnapshot(task: Task): Int = loadFailureDisplayResultsSnapshot(task).size

    /**
     * The first failure of a task as (path, text), or null without failures.
     */
    fun getFailureSummary(task: Task): Pair<String, String>? =
        engine.results(task.key).firstOrNull { TaskResultCode.isFailure(it.second) }
            ?.let { (path, raw) -> path to task.resultMessage(path, raw) }

    fun canContinueTask(task: Task): Boolean = engine.canContinue(task.key)

    /**
     * Every per-file result of a task as (path, text).
     */
    fun loadTaskDisplayResultsSnapshot(task: Task): List<Pair<String, String>> =
        engine.results(task.key).map { (path, raw) -> path to task.resultMessage(path, raw) }

    /**
     * The per-file failures of a task as (path, text).
     */
    fun loadFailureDisplayResultsSnapshot(task: Task): List<Pair<String, String>> =
        engine.results(task.key).filter { TaskResultCode.isFailure(it.second) }
            .map { (path, raw) -> path to task.resultMessage(path, raw) }

    fun requestPause(task: Task) = engine.pause(task.key)

    fun requestResume(task: Task) = engine.resume(task.key)

    /**
     * Stops a task and removes its partial files; what cannot be removed is shown in the clean-up
     * failure dialog.
     */
    fun requestCancel(task: Task) {
        scope.launch {
            cleanupLock.withLock {
                val failures = engine.cancel(task.key)
                if (failures.isNotEmpty()) _cleanupFailures.value = _cleanupFailures.value + failures
            }
        }
    }

    /**
     * Stops the tasks, removes their partial files and their records; [deletionBusy] is set meanwhile.
     */
    fun requestDeleteTasks(keys: List<Long>) {
        if (keys.isEmpty()) return
        scope.launch { deleteTasks(keys) }
    }

    private suspend fun deleteTasks(keys: List<Long>) {
        cleanupLock.withLock {
            _deletionBusy.value = true
            try {
                val failures = engine.delete(keys)
                _cleanupFailures.value = _cleanupFailures.value.filterNot { it.taskKey in keys } + failures
            } finally {
                _deletionBusy.value = false
            }
        }
    }

    /**
     * Closes the clean-up failure dialog; the tasks keep their records.
     */
    fun dismissTaskCleanupFailure() {
        _cleanupFailures.value = emptyList()
    }

    /**
     * Tries the failed clean-ups again.
     */
    fun retryTaskCleanup() {
        val keys = _cleanupFailures.value.map { it.taskKey }.distinct()
        scope.launch { deleteTasks(keys) }
    }

    /**
     * Removes the records of the tasks whose clean-up failed, leaving their files as they are.
     */
    fun directlyDeleteFailedTaskRecords() {
        val keys = _cleanupFailures.value.map { it.taskKey }.distinct()
        scope.launch {
            cleanupLock.withLock {
                _deletionBusy.value = true
                try {
                    val failures = keys.flatMap { engine.removeRecord(it) }
                    _cleanupFailures.value = failures
                } finally {
                    _deletionBusy.value = false
                }
            }
        }
    }

    fun dismissResidualNotice(key: Long) = engine.dismissResidualNotice(key)

    /** Why a task waits; the engine's transfers never wait on a device or receiver, so none. */
    fun transferWaitReasons(key: Long): Collection<TransferWaitReason> = emptyList()
}
