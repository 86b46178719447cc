/*
 * Runs file tasks, each as a coroutine in scope, with at most parallel of them holding a permit of
 * queue at once; the tasks are published as a StateFlow list. start and continueTask go through
 * launch, which registers a Run (the job and its pause flag) and drives a Runner. The Runner walks
 * the source, records per-file results through recordResult into both memory and the journal, and
 * publishes progress at most every 200 ms. cancel and delete first stop the job and wait for it to
 * end before cleanPartialFiles touches any file the journal names, so clean-up does not race a
 * writer. At construction, restore reloads the stored tasks.
 */
package com.teldalor.service.operation

import com.teldalor.data.StatusEnum
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.Network
import com.teldalor.ui.state.file.FileOperationType
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskCleanupFailure
import com.teldalor.ui.state.main.TaskProgress
import com.teldalor.ui.state.main.TaskResidualFile
import com.teldalor.ui.state.main.TaskResidualSummary
import com.teldalor.ui.state.main.TaskResultCode
import com.teldalor.ui.state.main.TaskType
import com.teldalor.utils.PathUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * Runs copy, move and delete tasks on local paths: a queue of at most [parallel] tasks at once, with
 * progress, speed and remaining time, pause, resume, cancel and continue after failure. Every
 * per-file result and every destination file it makes is written to the [journal]; a copy is
 * written to a `.teldalor-part` file beside its destination and moved into place when complete, so
 * a stopped task leaves only partial files the journal names, which clean-up removes once it has
 * checked they are still the ones the task made. A task whose source or target (params
 * `targetProtocol`, `targetProtocolId`) is a network storage found through [networks] by its
 * protocol id (or a connected device found through [devices] by its id) runs the same steps through
 * [TransferSide]s; its part files there are named in the journal with the storage's mark.
 */
class OperationEngine(
    private val journal: OperationJournal,
    parallel: Int = 2,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val networks: (String) -> Network? = { null },
    private val devices: (String) -> Network? = { null },
) {
    // Launched jobs wait here for a permit. A task beyond the limit shows LOADING with no progress
    // until a running one ends, and a paused task keeps its permit.
    private val queue = Semaphore(parallel)
    // Starts at the current clock and is raised past every restored key, so new tasks never reuse
    // a stored key.
    private val nextKey = AtomicLong(System.currentTimeMillis())
    // Holds one entry per launched job, removed when the job completes. While an entry is present
    // continueTask refuses to launch the task again, and pause, resume and stop act only on tasks
    // found here.
    private val runs = ConcurrentHashMap<Long, Run>()
    // Per task, maps each path to its raw result in first-recorded order. Each map is guarded by
    // synchronized on itself, because the runner writes to it while the public readers copy it.
    private val results = ConcurrentHashMap<Long, LinkedHashMap<String, String>>()
    // Raised whenever a failure is recorded or an earlier failure is replaced. This lets observers
    // notice that a task's failure list changed without comparing the lists.
    private val failureRevisions = ConcurrentHashMap<Long, Int>()
    // Holds each task's destination once it is settled, restored from the journal, so a continued
    // transfer writes to the same place.
    private val destinations = ConcurrentHashMap<Long, String>()

    private val _tasks = MutableStateFlow<List<Task>>(emptyList())
    val tasks: StateFlow<List<Task>> = _tasks

    private val _residuals = MutableStateFlow<Map<Long, TaskResidualSummary>>(emptyMap())
    val residuals: StateFlow<Map<Long, TaskResidualSummary>> = _residuals

    private val _residualNoticeKeys = MutableStateFlow<List<Long>>(emptyList())
    val residualNoticeKeys: StateFlow<List<Long>> = _residualNoticeKeys

    // Each launch creates a fresh pause flag, so a continued run starts unpaused.
    private class Run(val job: Job, val paused: MutableStateFlow<Boolean>)

    // stop cancels jobs with this cause; checkpoint's ensureActive then throws it inside the
    // runner.
    private class Stopped : CancellationException("stopped")

    init {
        /**
         * Runs synchronously in the constructor, so tasks already holds the stored list before
         * anyone can observe it.
         */
        restore()
    }

    /**
     * Reads the stored tasks back. A task that was running or paused when the program ended is
     * marked failed as interrupted, and its partial files become a residual notice.
     */
    private fun restore() {
        // Records with an unknown task type are dropped, and an unreadable status becomes FAILURE.
        val restored = journal.readHeaders().mapNotNull { record ->
            val type = runCatching { TaskType.valueOf(record.type) }.getOrNull() ?: return@mapNotNull null
            val status = runCatching { StatusEnum.valueOf(record.status) }.getOrDefault(StatusEnum.FAILURE)
            // A task whose journal body cannot be read is still listed, but it gets no results or
            // destination and produces no residual notice.
            val content = runCatching { journal.read(record.key) }.getOrNull()
            content?.let {
                results[record.key] = it.results
                it.destination?.let { dest -> destinations[record.key] = dest }
            }
            var task = Task(
                type = type,
                status = status,
                params = record.params,
                protocol = runCatching { FileProtocol.valueOf(record.protocol) }.getOrDefault(FileProtocol.Local),
                protocolId = record.protocolId.orEmpty(),
                key = record.key,
            )
            // runs lives only in memory, so a task stored as LOADING or PAUSE had no job left. It
            // gets an INTERRUPTED result against its source path, both in the journal and in
            // memory, and its status header is rewritten.
            if (status == StatusEnum.LOADING || status == StatusEnum.PAUSE) {
                task = task.copy(status = StatusEnum.FAILURE)
                journal.appendResult(task.key, task.params["path"].orEmpty(), TaskResultCode.INTERRUPTED)
                results.getOrPut(task.key) { LinkedHashMap() }[task.params["path"].orEmpty()] = TaskResultCode.INTERRUPTED
                saveHeader(task)
                content?.let { noteResiduals(task.key, it, recovered = true) }
            }
            // Example: stored keys 100 and 250 with the counter at 200 leave the next key at 251.
            nextKey.updateAndGet { maxOf(it, record.key + 1) }
            // The summary is computed from the restored results so the list shows them straight
            // away.
            withSummary(task)
        }
        _tasks.value = restored
    }

    fun getTask(key: Long): Task? = _tasks.value.firstOrNull { it.key == key }

    /**
     * Queues [task] under a new key and returns it as queued.
     */
    fun start(task: Task): Task {
        // Any key, status, result or progress the caller passes in is replaced.
        val queued = task.copy(key = nextKey.getAndIncrement(), status = StatusEnum.LOADING, result = emptyMap(), progress = TaskProgress())
        // The empty map must exist before launch so that the Runner shares it rather than creating
        // its own.
        results[queued.key] = LinkedHashMap()
        saveHeader(queued)
        _tasks.update { it + queued }
        launch(queued.key)
        return queued
    }

    /**
     * Runs a failed task again: files that already succeeded are left as they are, the rest are
     * tried again. Partial files of the previous run are overwritten.
     */
    fun continueTask(key: Long) {
        val task = getTask(key) ?: return
        // Only a failed task with no live job can continue. Its in-memory results are kept, so
        // files already marked SUCCESS or SKIPPED are passed over by succeeded().
        if (task.status != StatusEnum.FAILURE || runs.containsKey(key)) return
        // The notice is dropped because copyFile deletes and recreates any part file it writes
        // again.
        dropResidual(key)
        update(key) { it.copy(status = StatusEnum.LOADING, result = emptyMap(), progress = TaskProgress()) }
        getTask(key)?.let(::saveHeader)
        launch(key)
    }

    fun pause(key: Long) {
        val run = runs[key] ?: return
        // The flag is set first. The runner stops at its next checkpoint or stream block, and a
        // task still waiting for a permit also shows PAUSE and halts at its first checkpoint.
        run.paused.value = true
        // Only LOADING becomes PAUSE, so a status that has just become final is not overwritten.
        update(key) { if (it.status == StatusEnum.LOADING) it.copy(status = StatusEnum.PAUSE) else it }
        getTask(key)?.let(::saveHeader)
    }

    fun resume(key: Long) {
        val run = runs[key] ?: return
        // Clearing the flag releases paused.first { !it } in checkpoint and in streamed.
        run.paused.value = false
        update(key) { if (it.status == StatusEnum.PAUSE) it.copy(status = StatusEnum.LOADING) else it }
        getTask(key)?.let(::saveHeader)
    }

    /**
     * Stops a running or paused task, removes its partial files and marks it failed as canceled,
     * so it can be continued or deleted. Returns what the clean-up could not remove.
     */
    suspend fun cancel(key: Long): List<TaskCleanupFailure> {
        // The job is stopped first, and part files are removed only when it has ended, since a
        // writer that is still running could recreate them.
        val failures = stop(key).toMutableList()
        val task = getTask(key) ?: return failures
        // A task that succeeded before the stop took effect keeps its status and files.
        if (task.status == StatusEnum.SUCCESS) return failures
        // Clean-up runs only after a confirmed stop. The task is marked canceled even when
        // clean-up reports failures, and those failures are returned.
        if (failures.isEmpty()) failures += cleanPartialFiles(key)
        recordResult(key, task.params["path"].orEmpty(), TaskResultCode.CANCELED)
        update(key) { withSummary(it.copy(status = StatusEnum.FAILURE)) }
        getTask(key)?.let(::saveHeader)
        return failures
    }

    /**
     * Stops each task, removes its partial files and then its record. A task whose clean-up fails
     * keeps its record; its failures are returned.
     */
    suspend fun delete(keys: List<Long>): List<TaskCleanupFailure> {
        val failures = mutableListOf<TaskCleanupFailure>()
        for (key in keys) {
            // For each key, the steps run as a chain of stop, clean-up and record removal, each
            // only when the earlier steps left no failure. A task whose files could not be removed
            // keeps its journal for a later try.
            val own = stop(key).toMutableList()
            if (own.isEmpty()) own += cleanPartialFiles(key)
            if (own.isEmpty()) own += removeRecord(key)
            failures += own
        }
        return failures
    }

    /**
     * Removes a task's record without touching its files.
     */
    fun removeRecord(key: Long): List<TaskCleanupFailure> {
        // The journal record goes first; the in-memory state and the list entry are dropped only
        // after that succeeds.
        if (!journal.remove(key)) return listOf(TaskCleanupFailure(key, null, "record_remove_failed"))
        results.remove(key)
        failureRevisions.remove(key)
        destinations.remove(key)
        dropResidual(key)
        _tasks.update { list -> list.filterNot { it.key == key } }
        return emptyList()
    }

    fun dismissResidualNotice(key: Long) {
        _residualNoticeKeys.update { it - key }
    }

    // A task that has never recorded a failure reports 0.
    fun failureRevision(key: Long): Int = failureRevisions[key] ?: 0

    /**
     * The per-file results of a task in order, read from memory or, when not there, from its journal.
     */
    fun results(key: Long): List<Pair<String, String>> {
        val inMemory = results[key]
        // The entries are copied under the lock because the runner may still be adding to the map.
        if (inMemory != null) return synchronized(inMemory) { inMemory.map { it.key to it.value } }
        // For tasks not held in memory the journal is read, and an unreadable journal gives an
        // empty list.
        return runCatching { journal.read(key).results.map { it.key to it.value } }.getOrDefault(emptyList())
    }

    /**
     * Whether a failed task can run again: its journal is readable and its source is still there
     * (for delete, anything left to delete).
     */
    fun canContinue(key: Long): Boolean {
        val task = getTask(key) ?: return false
        // Download tasks are never continued; the runner does nothing for them.
        if (task.status != StatusEnum.FAILURE || task.type == TaskType.Download) return false
        if (runCatching { journal.read(key) }.isFailure) return false
        val source = task.params["path"] ?: return false
        // For a network or device source only the storage's presence is checked, not the path on
        // it.
        if (task.protocol == FileProtocol.Network) return networks(task.protocolId) != null
        if (task.protocol == FileProtocol.Device) return devices(task.protocolId) != null
        return File(source).exists()
    }

    private suspend fun stop(key: Long): List<TaskCleanupFailure> {
        val run = runs[key] ?: return emptyList()
        // The flag is cleared before cancelling. A job waiting inside streamed's runBlocking is
        // not reached by the cancellation, and this releases it so it can see the cancelled job
        // and throw.
        run.paused.value = false
        run.job.cancel(Stopped())
        // Waits at most STOP_TIMEOUT_MS (5 s). A job still running after that, such as one blocked
        // in I/O, is reported as writer_not_stopped, and callers then skip clean-up.
        val stopped = withTimeoutOrNull(STOP_TIMEOUT_MS) { run.job.join() }
        return if (stopped == null) listOf(TaskCleanupFailure(key, null, "writer_not_stopped")) else emptyList()
    }

    /**
     * Removes the partial files the task's journal names. A file is removed only when it is still
     * the one the task made (same file identity); otherwise it is reported, not touched.
     */
    suspend fun cleanPartialFiles(key: Long): List<TaskCleanupFailure> {
        val content = try {
            // A journal that cannot be read yields a single failure carrying the exception's
            // reason.
            journal.read(key)
        } catch (e: JournalException) {
            return listOf(TaskCleanupFailure(key, null, e.reason))
        }
        val failures = mutableListOf<TaskCleanupFailure>()
        for (entry in content.created.values) {
            // Complete parts were already moved into place and Removed ones are already gone, so
            // both are skipped.
            if (entry.state == CreatedState.Complete || entry.state == CreatedState.Removed) continue
            // A fileKey that starts with the network mark names a part on a storage, and the rest
            // of the key is that storage's protocol id.
            if (entry.fileKey?.startsWith(NetworkSide.NETWORK_MARK) == true) {
                failures += cleanNetworkPart(key, entry.path, entry.fileKey.removePrefix(NetworkSide.NETWORK_MARK))
                continue
            }
            val path = Path.of(entry.path)
            // A part that is already missing is simply journaled as Removed.
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                journal.appendCreated(key, entry.path, CreatedState.Removed, null)
                continue
            }
            when {
                // A Creating entry was journaled before createFile ran, so a file found at that
                // path may not be the task's own, and it is reported instead of deleted.
                entry.state == CreatedState.Creating -> failures += TaskCleanupFailure(key, entry.path, "creation_unconfirmed")
                // A different identity means the file was replaced after the task made it, so it
                // is left alone.
                fileKeyOf(path) != entry.fileKey -> failures += TaskCleanupFailure(key, entry.path, "ownership_unverified")
                else -> try {
                    Files.delete(path)
                    journal.appendCreated(key, entry.path, CreatedState.Removed, null)
                } catch (e: IOException) {
                    failures += TaskCleanupFailure(key, entry.path, "io")
                }
            }
        }
        // The residual notice goes away only when every part was accounted for.
        if (failures.isEmpty()) dropResidual(key)
        return failures
    }

    /**
     * Removes a part file a task made on the network storage [protocolId].
     */
    private suspend fun cleanNetworkPart(key: Long, path: String, protocolId: String): List<TaskCleanupFailure> {
        // When neither networks nor devices knows the id, the part cannot be checked or removed
        // and is reported as io.
        val side = (networks(protocolId) ?: devices(protocolId))?.let(::NetworkSide) ?: return listOf(TaskCleanupFailure(key, path, "io"))
        // The part is deleted only when stat still finds it, and absence counts as removed. No
        // identity check is made on a storage.
        val removed = runCatching { if (side.stat(path) != null) side.delete(path) }.isSuccess
        if (!removed) return listOf(TaskCleanupFailure(key, path, "io"))
        journal.appendCreated(key, path, CreatedState.Removed, null)
        return emptyList()
    }

    private fun launch(key: Long) {
        val paused = MutableStateFlow(false)
        // The job is created lazily and started only after runs holds it and its completion
        // handler is set. This registers it for pause, cancel and continueTask before any of its
        // work begins.
        val job = scope.launch(start = kotlinx.coroutines.CoroutineStart.LAZY) {
            // The permit is held for the whole run, pauses included.
            queue.withPermit {
                // A task removed while it waited for a permit does nothing.
                val task = getTask(key) ?: return@withPermit
                val runner = Runner(task, paused)
                try {
                    runner.run()
                    // Failure is judged from the recorded results, not from exceptions: run
                    // returns normally even when some files failed.
                    val failed = failureCount(key) > 0
                    update(key) {
                        withSummary(it.copy(status = if (failed) StatusEnum.FAILURE else StatusEnum.SUCCESS, progress = runner.snapshot(parallel = 0)))
                    }
                    // Only a failed run raises a residual notice for parts still on disk or on a
                    // storage.
                    if (failed) runCatching { journal.read(key) }.getOrNull()?.let { noteResiduals(key, it, recovered = false) }
                } catch (e: CancellationException) {
                    update(key) { it.copy(progress = runner.snapshot(parallel = 0)) }
                    throw e
                } catch (e: Exception) {
                    recordResult(key, task.params["path"].orEmpty(), e.toString())
                    update(key) { withSummary(it.copy(status = StatusEnum.FAILURE, progress = runner.snapshot(parallel = 0))) }
                    runCatching { journal.read(key) }.getOrNull()?.let { noteResiduals(key, it, recovered = false) }
                } finally {
                    // The header is saved in every outcome, including a stop.
                    getTask(key)?.let(::saveHeader)
                }
            }
        }
        runs[key] = Run(job, paused)
        job.invokeOnCompletion { runs.remove(key) }
        job.start()
    }

    /**
     * Does one task's work; holds its progress figures.
     */
    private inner class Runner(private val task: Task, private val paused: MutableStateFlow<Boolean>) {
        private val key = task.key
        /**
         * Shares the task's results map, so the results recordResult writes are what succeeded()
         * reads.
         */
        private val done = results[key] ?: LinkedHashMap<String, String>().also { results[key] = it }
        private var cur = 0
        private var max = 0
        private var bytesDone = 0L
        private var bytesTotal = 0L
        private var currentPath: String? = null
        private var lastPublish = 0L
        /**
         * Holds (nanoTime, bytesDone) samples from publish, oldest first, covering about the last
         * 3 s, for the speed figure.
         */
        private val samples = ArrayDeque<Pair<Long, Long>>()

        fun snapshot(parallel: Int): TaskProgress {
            val now = System.nanoTime()
            val first = samples.firstOrNull()
            // Speed is measured from the oldest sample. Example: 2 s ago at 10 MB and 30 MB now
            // gives 10 MB/s, and with 100 MB in total the remaining time is 7 s. A window under
            // 0.2 s gives null.
            val speed = first?.let { (t, b) ->
                val seconds = (now - t) / 1e9
                if (seconds >= 0.2) ((bytesDone - b) / seconds).toLong() else null
            }
            // The remaining time is in whole seconds, and null while the speed is unknown or zero.
            val remaining = speed?.takeIf { it > 0 }?.let { (bytesTotal - bytesDone).coerceAtLeast(0) / it }
            return TaskProgress(
                cur = cur,
                max = max,
                bytesDone = bytesDone,
                bytesTotal = bytesTotal,
                speed = speed,
                remainingSeconds = remaining,
                parallel = parallel,
                failures = failureCount(key),
                currentPath = currentPath,
            )
        }

        private fun publish(force: Boolean = false) {
            val now = System.nanoTime()
            // Publishes at most once per 200 ms unless forced; start, pause and end force it.
            if (!force && now - lastPublish < PUBLISH_INTERVAL_NS) return
            lastPublish = now
            samples.addLast(now to bytesDone)
            // At least one sample is always kept; older ones are dropped once they are more than 3
            // s behind now.
            while (samples.size > 1 && now - samples.first().first > SPEED_WINDOW_NS) samples.removeFirst()
            // While running, progress reports parallel = 1; launch sets 0 in the final snapshot.
            update(key) { it.copy(progress = snapshot(parallel = 1)) }
        }

        /**
         * Waits here while the task is paused; throws when it was stopped.
         */
        private suspend fun checkpoint() {
            // A stop throws here before any wait. paused.first suspends in a way cancellation can
            // interrupt, so a stop during a pause also ends the task.
            currentCoroutineContext().ensureActive()
            if (paused.value) {
                publish(force = true)
                paused.first { !it }
            }
        }

        /**
         * SKIPPED counts as done, so a continued run does not retry skipped files.
         */
        private fun succeeded(path: String) = done[path] == TaskResultCode.SUCCESS || done[path] == TaskResultCode.SKIPPED

        suspend fun run() {
            val targetProtocol = task.params["targetProtocol"]?.let { runCatching { FileProtocol.valueOf(it) }.getOrNull() }
            val remote = listOf(FileProtocol.Network, FileProtocol.Device)
            // A network or device on either side sends the whole task through TransferSides; the
            // local code below needs both paths on disk.
            if (task.protocol in remote || targetProtocol in remote) {
                currentPath = task.params["path"].orEmpty()
                try {
                    runRemote(targetProtocol ?: FileProtocol.Local)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    recordResult(key, task.params["path"].orEmpty(), e.toString())
                }
                currentPath = null
                publish(force = true)
                return
            }
            val source = Path.of(task.params["path"].orEmpty())
            currentPath = source.toString()
            // A missing source is recorded as NOT_FOUND, and no final progress is published.
            if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) {
                recordResult(key, source.toString(), TaskResultCode.NOT_FOUND)
                return
            }
            when (task.type) {
                TaskType.Delete -> delete(source)
                TaskType.Copy, TaskType.Move -> transfer(source, move = task.type == TaskType.Move)
                TaskType.Download -> Unit
            }
            currentPath = null
            publish(force = true)
        }

        private suspend fun delete(source: Path) {
            // In sorted order parents come before their children, so the reversed list deletes
            // contents before folders: [a, a/b, a/b/c] becomes c, b, a.
            val entries = walk(source).asReversed()
            max = entries.size
            for (path in entries) {
                checkpoint()
                currentPath = path.toString()
                try {
                    Files.deleteIfExists(path)
                    // With keepSuccess false, a success removes any earlier entry for the path and
                    // is not kept in memory; the journal still gets it.
                    recordResult(key, path.toString(), TaskResultCode.SUCCESS, keepSuccess = false)
                } catch (e: IOException) {
                    recordResult(key, path.toString(), e.toString())
                }
                cur++
                publish()
            }
        }

        private suspend fun transfer(source: Path, move: Boolean) {
            val targetDir = Path.of(task.params["target"].orEmpty())
            val policy = task.params["conflict"]?.let { runCatching { FileOperationType.valueOf(it) }.getOrNull() }
            val name = task.params["name"] ?: source.name
            // A folder may not be copied or moved into itself or below itself; for example, /x
            // into /x/y is refused.
            if (source.isDirectory() && targetDir.toAbsolutePath().normalize().startsWith(source.toAbsolutePath().normalize())) {
                recordResult(key, source.toString(), TaskResultCode.TARGET_INSIDE_SOURCE)
                return
            }
            // The destination is settled once, on the first run, and kept in the journal, so a
            // continued run writes to the same place.
            val dest = destinations[key]?.let { Path.of(it) } ?: run {
                var resolved = targetDir.resolve(name)
                // onItself holds when the destination is the source itself, for example copying
                // /d/a into /d under the name a.
                val onItself = resolved.toAbsolutePath().normalize() == source.toAbsolutePath().normalize()
                if (onItself || Files.exists(resolved, LinkOption.NOFOLLOW_LINKS)) {
                    when (policy) {
                        // Reserve picks the first free "name (n)" beside the destination.
                        FileOperationType.Reserve -> resolved = keepBothName(resolved)
                        // Replace onto itself is skipped. When a file meets a folder or the other
                        // way round, the existing entry is deleted first. Same kinds are merged,
                        // and copyFile's REPLACE_EXISTING overwrites file by file.
                        FileOperationType.Replace -> if (onItself) {
                            recordResult(key, source.toString(), TaskResultCode.SKIPPED)
                            return
                        } else if (source.isDirectory() != resolved.isDirectory()) {
                            deleteTree(resolved)
                        }
                        // Jump, a missing policy and an unknown policy all skip the task.
                        FileOperationType.Jump, null -> {
                            recordResult(key, source.toString(), TaskResultCode.SKIPPED)
                            return
                        }
                    }
                }
                // The destination is stored before any copying starts, so even a run stopped early
                // has it fixed.
                destinations[key] = resolved.toString()
                journal.appendDestination(key, resolved.toString())
                resolved
            }
            // A move within one file system is a rename when nothing stands in the way.
            if (move && !Files.exists(dest, LinkOption.NOFOLLOW_LINKS)) {
                // ATOMIC_MOVE fails across file systems or when the move cannot be done in one
                // step; the code then falls back to copying each file and deleting it.
                val renamed = runCatching { Files.move(source, dest, StandardCopyOption.ATOMIC_MOVE) }.isSuccess
                if (renamed) {
                    max = 1
                    cur = 1
                    recordResult(key, source.toString(), TaskResultCode.SUCCESS)
                    return
                }
            }
            val entries = walk(source)
            // max counts files only. Files whose size cannot be read add 0 to bytesTotal.
            max = entries.count { !it.isDirectory() }
            bytesTotal = entries.sumOf { if (it.isDirectory()) 0L else runCatching { Files.size(it) }.getOrDefault(0L) }
            publish(force = true)
            for (path in entries) {
                checkpoint()
                val relative = source.relativize(path)
                // The source itself maps to dest. Example: with source /s and dest /t/s,
                // /s/a/b.txt maps to /t/s/a/b.txt.
                val target = if (relative.toString().isEmpty()) dest else dest.resolve(relative.toString())
                currentPath = path.toString()
                // A folder that cannot be made is recorded and the walk goes on; the files below
                // it then fail one by one.
                if (path.isDirectory()) {
                    try {
                        Files.createDirectories(target)
                    } catch (e: IOException) {
                        recordResult(key, path.toString(), e.toString())
                    }
                    continue
                }
                // A file that succeeded in an earlier run still counts toward bytes and files,
                // without being copied again.
                if (succeeded(path.toString())) {
                    bytesDone += runCatching { Files.size(path) }.getOrDefault(0L)
                    cur++
                    continue
                }
                try {
                    copyFile(path, target)
                    // For a move, the source file is deleted only after its copy is in place.
                    if (move) Files.delete(path)
                    recordResult(key, path.toString(), TaskResultCode.SUCCESS)
                } catch (e: IOException) {
                    recordResult(key, path.toString(), e.toString())
                }
                cur++
                publish()
            }
            // Source folders are removed, deepest first, only when nothing failed. Failures from
            // deleteIfExists are ignored.
            if (move && failureCount(key) == 0) {
                walk(source).asReversed().filter { it.isDirectory() }.forEach { runCatching { Files.deleteIfExists(it) } }
            }
        }

        /**
         * Copies one file through a part file beside [target], then moves it into place.
         */
        private suspend fun copyFile(path: Path, target: Path) {
            // Example: target /t/a.txt gets the part file /t/a.txt.teldalor-part.
            val part = target.resolveSibling(target.name + PART_SUFFIX)
            // Creating is journaled before the file exists, so a crash in between leaves an entry
            // that clean-up will not delete (creation_unconfirmed).
            journal.appendCreated(key, part.toString(), CreatedState.Creating, null)
            Files.createDirectories(part.parent)
            // A part left from an earlier run is deleted and a new one created, so its new
            // identity is what gets journaled as Writing.
            Files.deleteIfExists(part)
            Files.createFile(part)
            journal.appendCreated(key, part.toString(), CreatedState.Writing, fileKeyOf(part))
            try {
                Files.newInputStream(path).use { input ->
                    Files.newOutputStream(part).use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            // Checks pause and stop once per 256 KiB block. The
                            // CancellationException a stop raises is not an IOException, so the
                            // part stays journaled as Writing for clean-up.
                            checkpoint()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            bytesDone += read
                            publish()
                        }
                    }
                }
                // The finished part replaces any existing target in one step, so the target is
                // never seen half written.
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                journal.appendCreated(key, part.toString(), CreatedState.Complete, null)
            } catch (e: IOException) {
                // A failed file takes its partial copy with it; one that cannot be removed stays
                // in the journal as a residual.
                if (runCatching { Files.deleteIfExists(part) }.isSuccess) {
                    journal.appendCreated(key, part.toString(), CreatedState.Removed, null)
                }
                throw e
            }
        }

        /**
         * Any protocol other than Network or Device uses LocalSide; an unknown storage id gives
         * null.
         */
        private fun side(protocol: FileProtocol, protocolId: String): TransferSide? = when (protocol) {
            FileProtocol.Network -> networks(protocolId)?.let(::NetworkSide)
            FileProtocol.Device -> devices(protocolId)?.let(::NetworkSide)
            else -> LocalSide
        }

        /**
         * A task with a network storage or a device on one side: delete there, or copy / move between the sides.
         */
        private suspend fun runRemote(targetProtocol: FileProtocol) {
            val source = task.params["path"].orEmpty()
            val from = side(task.protocol, task.protocolId)
            // A source side that cannot be found, or a path that stat does not find, is recorded
            // as NOT_FOUND.
            val info = from?.stat(source)
            if (from == null || info == null) {
                recordResult(key, source, TaskResultCode.NOT_FOUND)
                return
            }
            when (task.type) {
                TaskType.Delete -> {
                    max = 1
                    checkpoint()
                    // A delete on a storage is a single call to the side and counts as one item.
                    from.delete(source)
                    recordResult(key, source, TaskResultCode.SUCCESS, keepSuccess = false)
                    cur = 1
                }
                TaskType.Copy, TaskType.Move -> {
                    val to = side(targetProtocol, task.params["targetProtocolId"].orEmpty())
                    // A missing target storage is recorded as NOT_FOUND against the target folder.
                    if (to == null) recordResult(key, task.params["target"].orEmpty(), TaskResultCode.NOT_FOUND)
                    else transferRemote(from, info, to, move = task.type == TaskType.Move)
                }
                TaskType.Download -> Unit
            }
        }

        /**
         * [transfer] between two sides: the destination settled once with the conflict answer, a
         * rename within one storage, else every folder made and every file streamed.
         */
        private suspend fun transferRemote(from: TransferSide, info: FileSimpleInfo, to: TransferSide, move: Boolean) {
            val source = info.path
            val targetDir = task.params["target"].orEmpty()
            val policy = task.params["conflict"]?.let { runCatching { FileOperationType.valueOf(it) }.getOrNull() }
            val same = from == to
            if (same && info.isDirectory && from.contains(source, targetDir)) {
                recordResult(key, source, TaskResultCode.TARGET_INSIDE_SOURCE)
                return
            }
            val dest = destinations[key] ?: run {
                var resolved = to.child(targetDir, task.params["name"] ?: info.name)
                val onItself = same && from.contains(source, resolved) && from.contains(resolved, source)
                // When the destination is the source itself, the source's own info stands for the
                // existing entry.
                val existing = if (onItself) info else to.stat(resolved)
                if (existing != null) {
                    when (policy) {
                        FileOperationType.Reserve -> resolved = to.keepBoth(resolved, existing.isDirectory)
                        FileOperationType.Replace -> if (onItself) {
                            recordResult(key, source, TaskResultCode.SKIPPED)
                            return
                        } else if (info.isDirectory != existing.isDirectory) {
                            to.delete(resolved)
                        }
                        FileOperationType.Jump, null -> {
                            recordResult(key, source, TaskResultCode.SKIPPED)
                            return
                        }
                    }
                }
                destinations[key] = resolved
                journal.appendDestination(key, resolved)
                resolved
            }
            // A move on one side is first tried as a rename, but only when nothing is at dest. If
            // the rename fails, it falls back to streaming each file.
            if (move && same && to.stat(dest) == null && runCatching { from.rename(source, dest) }.isSuccess) {
                max = 1
                cur = 1
                recordResult(key, source, TaskResultCode.SUCCESS)
                return
            }
            // Each entry comes with its path relative to the source, and the relative path is
            // empty for the source itself.
            val entries = from.walk(info)
            max = entries.count { !it.first.isDirectory }
            // bytesTotal is the sum of the sizes the listing reports.
            bytesTotal = entries.sumOf { it.first.size }
            publish(force = true)
            for ((entry, relative) in entries) {
                checkpoint()
                val target = if (relative.isEmpty()) dest else to.child(dest, relative)
                currentPath = entry.path
                if (entry.isDirectory) {
                    try {
                        to.createFolder(target)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        recordResult(key, entry.path, e.toString())
                    }
                    continue
                }
                if (succeeded(entry.path)) {
                    bytesDone += entry.size
                    cur++
                    continue
                }
                try {
                    copyRemoteFile(from, entry.path, to, target)
                    if (move) from.delete(entry.path)
                    recordResult(key, entry.path, TaskResultCode.SUCCESS)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    recordResult(key, entry.path, e.toString())
                }
                cur++
                publish()
            }
            if (move && failureCount(key) == 0) {
                // Source folders are deleted in reverse walk order, deepest first, and their
                // failures are ignored.
                entries.asReversed().filter { it.first.isDirectory }.forEach { runCatching { from.delete(it.first.path) } }
            }
        }

        /**
         * Copies one file through a part file beside [target], then puts it in place; storage to
         * storage goes through a temp file in the cache folder. A part left by a stop stays in the
         * journal for clean-up.
         */
        private suspend fun copyRemoteFile(from: TransferSide, path: String, to: TransferSide, target: String) {
            // The job is captured here because streamed runs inside plain stream callbacks and
            // checks the job's state itself.
            val job = currentCoroutineContext()[Job]
            val part = target + PART_SUFFIX
            // A network target's part is journaled under the storage's mark; a local one is
            // journaled under its file identity.
            val mark = (to as? NetworkSide)?.mark
            journal.appendCreated(key, part, CreatedState.Creating, mark)
            // On a local target the part is created ahead of time so it has an identity to journal
            // before writing starts.
            if (to is LocalSide) {
                val local = Path.of(part)
                Files.createDirectories(local.parent)
                Files.deleteIfExists(local)
                Files.createFile(local)
            }
            journal.appendCreated(key, part, CreatedState.Writing, mark ?: fileKeyOf(Path.of(part)))
            // Storage to storage is copied in two steps through a temp file in the cache folder: a
            // full download, then an upload.
            val temp = if (from is NetworkSide && to is NetworkSide) File.createTempFile("task", PART_SUFFIX, File(PathUtils.getCachePath())) else null
            try {
                when {
                    temp != null -> {
                        // The download reports 0 bytes and the upload reports the real count, so
                        // bytes are not counted twice; the download still honours pause and stop.
                        temp.outputStream().use { from.read(path, WatchedOutputStream(it) { streamed(job, 0) }) }
                        temp.inputStream().use { to.write(part, WatchedInputStream(it) { n -> streamed(job, n) }) }
                    }
                    from is LocalSide -> Files.newInputStream(Path.of(path)).use { to.write(part, WatchedInputStream(it) { n -> streamed(job, n) }) }
                    else -> Files.newOutputStream(Path.of(part)).use { from.read(path, WatchedOutputStream(it) { n -> streamed(job, n) }) }
                }
                // place puts the finished part at the target.
                to.place(part, target)
                journal.appendCreated(key, part, CreatedState.Complete, null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the part is deleted on the target side. If that fails, it stays
                // journaled as Writing, so it turns up as a residual.
                if (runCatching { to.delete(part) }.isSuccess) journal.appendCreated(key, part, CreatedState.Removed, null)
                throw e
            } finally {
                temp?.delete()
            }
        }

        /**
         * Called by a network copy's streams for every block: counts [bytes], waits while the task
         * is paused and throws once it was stopped.
         */
        private fun streamed(job: Job?, bytes: Int) {
            // runBlocking is used because stream callbacks cannot suspend; it blocks the copying
            // thread until resume or stop clears the flag.
            if (paused.value) runBlocking {
                publish(force = true)
                paused.first { !it }
            }
            // Throws out of the stream once the job is cancelled; copyRemoteFile rethrows it and
            // leaves the part for clean-up.
            if (job?.isActive == false) throw CancellationException("stopped")
            bytesDone += bytes
            publish()
        }
    }

    // Writes to the journal first, then to memory. Example: a path that failed in run 1 and
    // succeeds in run 2 changes its entry to SUCCESS and raises the failure revision by one.
    private fun recordResult(key: Long, path: String, raw: String, keepSuccess: Boolean = true) {
        journal.appendResult(key, path, raw)
        val map = results.getOrPut(key) { LinkedHashMap() }
        synchronized(map) {
            val wasFailure = map[path]?.let(TaskResultCode::isFailure) == true
            map.remove(path)
            // With keepSuccess false, only failures are stored.
            if (keepSuccess || TaskResultCode.isFailure(raw)) map[path] = raw
            if (wasFailure || TaskResultCode.isFailure(raw)) failureRevisions.merge(key, 1, Int::plus)
        }
    }

    private fun failureCount(key: Long): Int {
        val map = results[key] ?: return 0
        return synchronized(map) { map.values.count(TaskResultCode::isFailure) }
    }

    /**
     * Sets the task's summary result: its first failure, or its source path with the overall result.
     */
    private fun withSummary(task: Task): Task {
        // The summary is the first failure in recorded order. Failing that, a successful task
        // shows its source path with its own recorded result, such as SKIPPED, or else SUCCESS;
        // any other task shows an empty summary.
        val map = results[task.key].orEmpty()
        val failures = synchronized(map) { map.entries.filter { TaskResultCode.isFailure(it.value) }.map { it.key to it.value } }
        val summary = failures.firstOrNull()?.let { mapOf(it) }
            ?: if (task.status == StatusEnum.SUCCESS) {
                val source = task.params["path"].orEmpty()
                mapOf(source to (map[source] ?: TaskResultCode.SUCCESS))
            } else emptyMap()
        return task.copy(result = summary, progress = task.progress.copy(failures = failures.size))
    }

    private fun noteResiduals(key: Long, content: JournalContent, recovered: Boolean) {
        // Counts as left over every Writing or Creating entry that is either a part on a storage,
        // which cannot be checked here, or a local path that still exists.
        val left = content.created.values.filter {
            (it.state == CreatedState.Writing || it.state == CreatedState.Creating) &&
                (it.fileKey?.startsWith(NetworkSide.NETWORK_MARK) == true || Files.exists(Path.of(it.path), LinkOption.NOFOLLOW_LINKS))
        }
        if (left.isEmpty()) return
        val summary = TaskResidualSummary(
            taskKey = key,
            files = left.map { TaskResidualFile(it.path, runCatching { Files.size(Path.of(it.path)) }.getOrNull()) },
            recovered = recovered,
            unknown = left.any { it.state == CreatedState.Creating },
        )
        _residuals.update { it + (key to summary) }
        // Each task key appears in the notice list at most once.
        _residualNoticeKeys.update { if (key in it) it else it + key }
    }

    private fun dropResidual(key: Long) {
        _residuals.update { it - key }
        _residualNoticeKeys.update { it - key }
    }

    private fun update(key: Long, change: (Task) -> Task) {
        // A key not in the list leaves the list unchanged.
        _tasks.update { list -> list.map { if (it.key == key) change(it) else it } }
    }

    private fun saveHeader(task: Task) {
        // A failed header write is ignored, and the in-memory state carries on.
        runCatching {
            journal.writeHeader(
                OperationRecord(
                    key = task.key,
                    type = task.type.name,
                    status = task.status.name,
                    params = task.params,
                    protocol = task.protocol.name,
                    protocolId = task.protocolId,
                )
            )
        }
    }

    companion object {
        const val PART_SUFFIX = ".teldalor-part"
        /**
         * Copy buffer of 256 KiB, which is also how often a local copy checks pause and stop.
         */
        private const val BUFFER_SIZE = 256 * 1024
        private const val STOP_TIMEOUT_MS = 5_000L
        /**
         * 200 ms between progress updates.
         */
        private const val PUBLISH_INTERVAL_NS = 200_000_000L
        /**
         * A speed window of 3 s.
         */
        private const val SPEED_WINDOW_NS = 3_000_000_000L

        /**
         * A non-directory source walks as just itself. Sorting puts every folder before its
         * contents.
         */
        private fun walk(source: Path): List<Path> =
            if (!source.isDirectory()) listOf(source)
            else Files.walk(source).use { stream -> stream.sorted().toList() }

        private fun deleteTree(path: Path) {
            // Deletes the contents before their folders; the first failure stops it with an
            // IOException.
            walk(path).asReversed().forEach { Files.deleteIfExists(it) }
        }

        /**
         * The identity of a file on disk (device and inode where the system gives them), used to
         * tell whether a partial file is still the one a task made.
         */
        fun fileKeyOf(path: Path): String? = runCatching {
            // Falls back to the creation time where the system gives no file key; unreadable
            // attributes give null.
            val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            (attributes.fileKey() ?: attributes.creationTime()).toString()
        }.getOrNull()

        /**
         * "name (1).ext", "name (2).ext" ... the first that is free, for keeping both.
         */
        fun keepBothName(dest: Path): Path {
            val name = dest.name
            // A leading dot, or a folder, keeps the whole name as the base. "report.tar.gz"
            // becomes "report.tar (1).gz", and ".env" becomes ".env (1)".
            val dot = name.lastIndexOf('.').takeIf { it > 0 && !dest.isDirectory() } ?: name.length
            val base = name.substring(0, dot)
            val ext = name.substring(dot)
            var index = 1
            // Tries each index from 1 upward until the name is free.
            while (true) {
                val candidate = dest.resolveSibling("$base ($index)$ext")
                if (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) return candidate
                index++
            }
        }
    }
}
