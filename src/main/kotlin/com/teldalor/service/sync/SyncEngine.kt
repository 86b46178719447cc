/*
 * Plans and runs sync runs between one source side and one or more target sides. plan scans the
 * source once and each target, then turns the entries and the stored per-target baseline into
 * ordered SyncSteps. needsConfirmation can then hold those plans back. execute stores every step
 * as a recovery row first, then works target by target: folders, parallel copies through the task
 * engine, deletions deepest first, then quiet steps. It cleans the source only after every target
 * is done, and last rewrites each target's baseline from a fresh scan. The SyncRunControl passed
 * to execute is shared with the caller, which pauses through it and can see the task-engine keys
 * in work.
 */
package com.teldalor.service.sync

import com.teldalor.data.StatusEnum
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.db.SyncBaselineEntry
import com.teldalor.db.SyncQueries
import com.teldalor.extensions.fileOperationKey
import com.teldalor.ignore.IgnoreRules
import com.teldalor.service.operation.OperationEngine
import com.teldalor.service.operation.TransferSide
import com.teldalor.ui.state.file.FileOperationType
import com.teldalor.ui.state.main.StorageDestination
import com.teldalor.ui.state.main.StorageTargetRun
import com.teldalor.ui.state.main.SyncBidiConflictPolicy
import com.teldalor.ui.state.main.SyncConflictPolicy
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncMode
import com.teldalor.ui.state.main.SyncPolicySnapshot
import com.teldalor.ui.state.main.SyncPreviewAction
import com.teldalor.ui.state.main.SyncRunItem
import com.teldalor.ui.state.main.SyncRunItemKind
import com.teldalor.ui.state.main.SyncRunParticipant
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncRunResultCount
import com.teldalor.ui.state.main.SyncRunStatus
import com.teldalor.ui.state.main.SyncTask
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskResultCode
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import strings.AppStrings
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * One end of a sync: a [TransferSide] with the folder [root] synced there, and how the task
 * engine names that side ([protocol], [protocolId]).
 */
internal class SyncSide(val side: TransferSide, val root: String, val protocol: FileProtocol, val protocolId: String) {
    /**
     * An empty relative path means the root itself; any other is joined by the side's own child(),
     * so the same "/"-separated relative path can address a local or a network side.
     */
    fun path(relative: String): String = if (relative.isEmpty()) root else side.child(root, relative)
}

/**
 * One planned action on [path] (relative, `/`-separated). [onSource] puts the action on the
 * source side (a copy from the target, or a delete there); [conflict] marks a file changed on both
 * sides or differing on the target.
 */
internal data class SyncStep(
    val path: String,
    val action: SyncPreviewAction,
    val onSource: Boolean = false,
    val conflict: Boolean = false,
    val size: Long = 0,
    val isDirectory: Boolean = false,
    val source: FileSimpleInfo? = null,
)

/** The plan of one target: its steps, the scopes found unexpectedly empty, or why it cannot run. */
internal class SyncTargetPlan(
    val index: Int,
    val destination: StorageDestination,
    val steps: List<SyncStep>,
    val emptyScopes: List<Pair<String, String>>,
    val error: String?,
) {
    /** Entries the plan would delete, counting those inside a deleted folder. */
    val deletions: Int
        get() = steps.count { it.action == SyncPreviewAction.Delete || it.action == SyncPreviewAction.Recycle || (it.action == SyncPreviewAction.HandledWithParent && !it.isDirectory) }
}

/** Limits a retry run to some targets, some paths or some source entries per target. */
internal data class SyncRetryScope(
    val targets: Set<Int>? = null,
    val paths: Set<String>? = null,
    val sourceKeys: Map<Int, Set<String>> = emptyMap(),
)

/** The live state of one run: its control, the task-engine tasks in work, and pause. */
internal class SyncRunControl {
    /**
     * Each step waits for this to be false before it starts, so setting it stops new steps but
     * lets running ones finish.
     */
    val paused = MutableStateFlow(false)
    /**
     * A concurrent set because parallel copy coroutines add and remove their task keys at once;
     * each key is held only while transfer waits for it.
     */
    val operationKeys: MutableSet<Long> = ConcurrentHashMap.newKeySet()
}

/**
 * Plans and carries out sync runs (§ the four modes with their conflict policies, recycle bin,
 * delete threshold, filters and ignore files), copying through the [TaskState]'s operation engine
 * and keeping records, detail rows and the per-target baseline in [queries]. [sides] resolves an
 * endpoint to its side, null when it is not there.
 */
internal class SyncEngine(
    private val queries: SyncQueries,
    private val taskState: TaskState,
    private val sides: (SyncEndpointType, String, String) -> SyncSide?,
) {
    /** The targets of [task]: its destinations as a backup, else its one target. */
    fun targets(task: SyncTask): List<StorageDestination> =
        if (task.backup && task.destinations.isNotEmpty()) task.destinations
        else listOf(StorageDestination(task.targetType, task.targetRef, task.targetPath, storageReference = task.targetStorageReference))

    /** Plans every target of [task] (or those in [scope]). */
    suspend fun plan(task: SyncTask, scope: SyncRetryScope? = null): List<SyncTargetPlan> {
        // Resolved once for all targets; a null side or a null scan (root missing or not a folder)
        // makes every target's plan an error plan.
        val source = sides(task.sourceType, task.sourceRef, task.sourcePath)
        // The source is filtered with its own ignore files, and the same filters are reused for
        // every target.
        val sourceEntries = source?.let { scan(it, task, filters(task, it)) }
        return targets(task).mapIndexedNotNull { index, destination ->
            if (scope?.targets != null && index !in scope.targets) return@mapIndexedNotNull null
            val target = sides(destination.type, destination.ref, destination.path)
            when {
                // An error plan has no steps, so execute records only its target as failed.
                source == null || sourceEntries == null -> SyncTargetPlan(index, destination, emptyList(), emptyList(), AppStrings.sync_entry_missing)
                target == null -> SyncTargetPlan(index, destination, emptyList(), emptyList(), AppStrings.sync_entry_missing)
                else -> {
                    // A target that cannot be reached reads as empty: its copies fail and are kept for a retry.
                    val targetEntries = runCatching { scan(target, task, filters(task, source)) }.getOrNull() ?: emptyMap()
                    // The baseline is stored per task and target index, keyed by relative path,
                    // and is what tells a new file from one deleted on the other side.
                    val baseline = queries.selectBaseline(task.id, index.toLong()).executeAsList().associateBy { it.path }
                    var steps = planSteps(task, sourceEntries, targetEntries, baseline)
                    // When sourceKeys has an entry for this target, steps without source info
                    // never match it, so deletions and copies to the source drop out of such a
                    // retry.
                    if (scope != null) steps = steps.filter { step ->
                        (scope.paths == null || step.path in scope.paths) &&
                            (scope.sourceKeys[index]?.let { keys -> step.source?.fileOperationKey() in keys } ?: true)
                    }
                    // Scopes that look wrongly emptied: in these modes a full deletion would
                    // follow, so they force confirmation rather than run silently.
                    val empty = buildList {
                        val deleting = task.mode == SyncMode.Mirror || (task.mode == SyncMode.Bidirectional && baseline.isNotEmpty())
                        // Mirror always deletes, and Bidirectional only once a baseline exists; an
                        // empty source against a non-empty target would wipe the target.
                        if (deleting && sourceEntries.isEmpty() && targetEntries.isNotEmpty()) add(SOURCE to task.sourcePath)
                        if (task.mode == SyncMode.Bidirectional && baseline.isNotEmpty() && targetEntries.isEmpty() && sourceEntries.isNotEmpty()) {
                            // An emptied target with a baseline in Bidirectional mode would
                            // propagate deletions to the whole source.
                            add(participant(index) to destination.path)
                        }
                    }
                    SyncTargetPlan(index, destination, steps, empty, null)
                }
            }
        }
    }

    /** Whether the plans must wait for the user: too many deletions or a scope unexpectedly empty. */
    fun needsConfirmation(task: SyncTask, plans: List<SyncTargetPlan>): Boolean =
        (task.mode == SyncMode.Mirror || task.mode == SyncMode.Bidirectional) &&
            plans.any { it.deletions > task.deleteThreshold || it.emptyScopes.isNotEmpty() }

    /**
     * The exclude list is the task's raw filter lines plus the lines of each named ignore file
     * read from the source root. The include list comes only from includeRaw.
     */
    private suspend fun filters(task: SyncTask, source: SyncSide): Pair<IgnoreRules, IgnoreRules> {
        val excluded = task.filterRaw.lines().toMutableList()
        if (task.useIgnoreFiles) for (name in task.ignoreFileNames) {
            val bytes = ByteArrayOutputStream()
            // An ignore file that is missing or cannot be read is skipped, so its lines are not
            // added.
            if (runCatching { source.side.read(source.path(name), bytes) }.isSuccess) excluded += bytes.toString(Charsets.UTF_8).lines()
        }
        return IgnoreRules(excluded) to IgnoreRules(task.includeRaw.lines())
    }

    /**
     * Every entry below [side]'s root that the filters let through, by relative path; null when
     * the root is not there.
     */
    private suspend fun scan(side: SyncSide, task: SyncTask, filters: Pair<IgnoreRules, IgnoreRules>): Map<String, FileSimpleInfo>? {
        // Only an existing folder counts as a root; null here is what plan and updateBaseline
        // treat as "not there".
        val root = side.side.stat(side.root)?.takeIf { it.isDirectory } ?: return null
        val (excluded, included) = filters
        return side.side.walk(root).mapNotNull { (info, relative) ->
            val path = relative.replace('\\', '/')
            when {
                // Drops the root itself (""), everything under a top-level recycle folder and the
                // engine's unfinished part files, so none of them is synced or deleted.
                path.isEmpty() || path.substringBefore('/') == RECYCLE_FOLDER || path.endsWith(OperationEngine.PART_SUFFIX) -> null
                // Without subdirectories only top-level files survive: nested paths and all
                // folders are dropped.
                !task.includeSubdirectories && path.contains('/') -> null
                !task.includeSubdirectories && info.isDirectory -> null
                excluded.isIgnored(path, info.isDirectory) -> null
                // Include rules limit files only; an empty include list lets every file through,
                // and folders are kept unless excluded.
                !info.isDirectory && !included.isEmpty && !included.matches(path, false) -> null
                else -> path to info
            }
        }.toMap()
    }

    /**
     * Two folders are always the same. Two files are the same when sizes match and their times
     * differ by under 2000 ms, or when both times equal the baseline's. Example: sizes 10 and 10
     * with times 1000 and 2500 match by tolerance. Times 1000 and 9000 match only if the baseline
     * holds sourceTime 1000 and targetTime 9000.
     */
    private fun same(a: FileSimpleInfo, b: FileSimpleInfo, base: SyncBaselineEntry?): Boolean =
        a.isDirectory == b.isDirectory && (a.isDirectory || a.size == b.size &&
            (abs(a.updatedDate - b.updatedDate) < TIME_TOLERANCE_MS || base != null && base.sourceTime == a.updatedDate && base.targetTime == b.updatedDate))

    /**
     * The steps of one target by mode and policy. Deletions inside a folder that is itself
     * deleted are handled with it.
     */
    fun planSteps(task: SyncTask, source: Map<String, FileSimpleInfo>, target: Map<String, FileSimpleInfo>, baseline: Map<String, SyncBaselineEntry>): List<SyncStep> {
        val steps = mutableListOf<SyncStep>()
        // Every deletion in this plan uses one action, chosen by the recycle setting; the
        // folder-nesting pass at the end compares against this same value.
        val delete = if (task.recycleEnabled) SyncPreviewAction.Recycle else SyncPreviewAction.Delete
        // A folder becomes CreateDirectory with no size. Source info is kept only for steps going
        // to the target, since retry scopes and clean steps key on source entries.
        fun copy(path: String, from: FileSimpleInfo, onSource: Boolean, action: SyncPreviewAction = SyncPreviewAction.Copy, conflict: Boolean = false) {
            steps += if (from.isDirectory) SyncStep(path, SyncPreviewAction.CreateDirectory, onSource, isDirectory = true, source = from.takeUnless { onSource })
            else SyncStep(path, action, onSource, conflict, from.size, source = if (onSource) null else from)
        }
        // Files are always wanted. A folder is wanted only with includeEmptyDirectories or when
        // some file in the same side's entries lies below it, e.g. "a" with "a/b.txt".
        fun wanted(path: String, entries: Map<String, FileSimpleInfo>, info: FileSimpleInfo) =
            !info.isDirectory || task.includeEmptyDirectories || entries.any { (p, e) -> !e.isDirectory && p.startsWith("$path/") }
        if (task.mode == SyncMode.Bidirectional) {
            // The sorted union of both sides' paths puts every parent before its children.
            for (path in (source.keys + target.keys).sorted()) {
                val s = source[path]
                val t = target[path]
                val base = baseline[path]
                when {
                    s != null && t != null -> when {
                        s.isDirectory && t.isDirectory -> Unit
                        // A folder on one side and a file on the other is never resolved
                        // automatically.
                        s.isDirectory != t.isDirectory -> steps += SyncStep(path, SyncPreviewAction.Skipped, conflict = true)
                        same(s, t, base) -> steps += SyncStep(path, SyncPreviewAction.Unchanged, size = s.size, source = s)
                        else -> {
                            // With no baseline both sides count as changed, so a differing pair
                            // seen for the first time is settled by the conflict policy.
                            val sourceChanged = base == null || base.size != s.size || base.sourceTime != s.updatedDate
                            val targetChanged = base == null || base.size != t.size || base.targetTime != t.updatedDate
                            // true copies target to source. Example: source changed and target not
                            // gives false; source unchanged gives true. Both changed goes to the
                            // policy, where Newer with equal times keeps the source (false).
                            val toSource = when {
                                sourceChanged && !targetChanged -> false
                                !sourceChanged -> true
                                else -> when (task.bidiConflictPolicy) {
                                    SyncBidiConflictPolicy.Newer -> t.updatedDate > s.updatedDate
                                    SyncBidiConflictPolicy.Source -> false
                                    SyncBidiConflictPolicy.Target -> true
                                    SyncBidiConflictPolicy.KeepBoth -> null
                                }
                            }
                            // Only a change on both sides is marked as a conflict; a one-sided
                            // change is a plain overwrite.
                            val conflict = sourceChanged && targetChanged
                            // KeepBoth becomes a ConflictCopy that apply turns into a copy of each
                            // version.
                            if (toSource == null) steps += SyncStep(path, SyncPreviewAction.ConflictCopy, conflict = true, size = s.size, source = s)
                            else copy(path, if (toSource) t else s, toSource, SyncPreviewAction.Overwrite, conflict)
                        }
                    }
                    // A path on one side only with a baseline entry was synced before and removed
                    // on the other side, so it is deleted here. Without one it is new and copied
                    // across.
                    s != null -> if (base != null) steps += SyncStep(path, delete, onSource = true, isDirectory = s.isDirectory)
                    else if (wanted(path, source, s)) copy(path, s, onSource = false)
                    t != null -> if (base != null) steps += SyncStep(path, delete, isDirectory = t.isDirectory)
                    else if (wanted(path, target, t)) copy(path, t, onSource = true)
                }
            }
        } else {
            // One-way modes walk only the source, sorted, so parents come before children;
            // target-only entries matter only to Mirror below.
            for ((path, s) in source.toSortedMap()) {
                val t = target[path]
                when {
                    t == null -> if (wanted(path, source, s)) copy(path, s, onSource = false)
                    // Two folders need nothing; a folder against a file is skipped as a conflict.
                    s.isDirectory || t.isDirectory -> if (s.isDirectory != t.isDirectory) steps += SyncStep(path, SyncPreviewAction.Skipped, conflict = true)
                    same(s, t, baseline[path]) -> steps += SyncStep(path, SyncPreviewAction.Unchanged, size = s.size, source = s)
                    // Mirror always makes the target match, overriding the conflict policy.
                    task.mode == SyncMode.Mirror -> copy(path, s, false, SyncPreviewAction.Overwrite, conflict = true)
                    task.conflictPolicy == SyncConflictPolicy.Skip -> steps += SyncStep(path, SyncPreviewAction.Skipped, conflict = true, size = s.size, source = s)
                    // BackupThenClean never overwrites a differing target file; it always takes
                    // the ConflictCopy path.
                    task.conflictPolicy == SyncConflictPolicy.Rename || task.mode == SyncMode.BackupThenClean ->
                        copy(path, s, false, SyncPreviewAction.ConflictCopy, conflict = true)
                    else -> copy(path, s, false, SyncPreviewAction.Overwrite, conflict = true)
                }
            }
            if (task.mode == SyncMode.Mirror) {
                // Mirror removes every target entry the filtered source does not have.
                for ((path, t) in target.toSortedMap()) if (path !in source) steps += SyncStep(path, delete, isDirectory = t.isDirectory)
            }
            if (task.mode == SyncMode.BackupThenClean) {
                // Every file that ends up on the target, whether copied or already the same, gets
                // a CleanSource step, so the source copy is removed after all targets hold it.
                val kept = setOf(SyncPreviewAction.Copy, SyncPreviewAction.Overwrite, SyncPreviewAction.ConflictCopy, SyncPreviewAction.Unchanged)
                steps.filter { it.action in kept }.forEach { steps += SyncStep(it.path, SyncPreviewAction.CleanSource, onSource = true, size = it.size, source = it.source) }
                // Reverse-sorted, so "a/b" comes before "a" and inner folders are tried for
                // emptiness first.
                source.filterValues { it.isDirectory }.keys.sortedDescending().forEach {
                    steps += SyncStep(it, SyncPreviewAction.CleanEmptyDirectory, onSource = true, isDirectory = true)
                }
            }
        }
        // A deletion inside a folder deleted on the same side is handled with that folder.
        val deletedFolders = steps.filter { (it.action == delete) && it.isDirectory }.map { it.onSource to it.path }
        // Example: deleting folder "a" turns a deletion of "a/b.txt" on the same side into
        // HandledWithParent. The "/" suffix keeps "ab" from matching "a", and deletions still
        // counts such files.
        return steps.map { step ->
            if (step.action == delete && deletedFolders.any { (side, folder) -> side == step.onSource && step.path.startsWith("$folder/") }) {
                step.copy(action = SyncPreviewAction.HandledWithParent)
            } else step
        }
    }

    /**
     * Carries out [plans] for [task] as the run [record] (already stored), with [task]'s
     * parallelism, retries and timeout; returns the finished record.
     */
    suspend fun execute(task: SyncTask, plans: List<SyncTargetPlan>, record: SyncRunRecord, control: SyncRunControl): SyncRunRecord {
        // Resolved again here, so a source gone since planning fails every target.
        val source = sides(task.sourceType, task.sourceRef, task.sourcePath)
        val started = System.currentTimeMillis()
        val items = mutableListOf<Pair<SyncRunItemKind, SyncRunItem>>()
        val targets = mutableListOf<StorageTargetRun>()
        var bytes = 0L
        var ordinal = 0L
        val failedPaths = mutableSetOf<String>()
        val cleanSteps = mutableListOf<Pair<SyncTargetPlan, SyncStep>>()
        // Every step is stored first as a recovery row; a run the program does not finish leaves them so.
        val ordinals = HashMap<Pair<Int, SyncStep>, Long>()
        // Ordinals run across all plans in step order; the finished row for a step is written
        // later under the same ordinal.
        for (plan in plans) for (step in plan.steps) {
            val key = plan.index to step
            ordinals[key] = ordinal
            queries.insertItem(record.runId, task.id, ordinal++, kindOf(step, task), SyncRunItem(step.path, "", false, step.source, participant(plan.index)), recovery = true)
        }
        // Old recycle folders on the source are purged once per run, before any target.
        if (source != null && task.recycleEnabled) purgeRecycle(source, task.recycleRetentionDays)
        for (plan in plans) {
            val target = sides(plan.destination.type, plan.destination.ref, plan.destination.path)
            val targetItems = mutableListOf<SyncRunItem>()
            // Called from parallel copy coroutines, so every shared counter is touched under the
            // items lock. Bytes count only successful copies. failedPaths collects failures from
            // every target and is read by cleaning and by the baseline update.
            fun done(step: SyncStep, error: String?) {
                val item = SyncRunItem(step.path, error ?: "", error == null, step.source, participant(plan.index))
                val kind = kindOf(step, task)
                synchronized(items) {
                    items += kind to item
                    targetItems += item
                    if (error != null) failedPaths += step.path
                    else if (step.action in COPIES) bytes += step.size
                    queries.insertItem(record.runId, task.id, ordinals[plan.index to step] ?: 0, kind, item, recovery = false)
                }
            }
            // A plan that cannot run marks each of its steps failed with one message, and its
            // target run as Failure.
            if (plan.error != null || source == null || target == null) {
                plan.steps.forEach { done(it, plan.error ?: AppStrings.sync_entry_missing) }
                targets += StorageTargetRun(plan.destination, SyncRunStatus.Failure, message = plan.error ?: AppStrings.sync_entry_missing, operationTaskKey = plan.index.toLong())
                continue
            }
            if (task.recycleEnabled) purgeRecycle(target, task.recycleRetentionDays)
            // One stamp per target, so everything this target run recycles lands in a single
            // folder whose numeric name purgeRecycle later compares to its cutoff.
            val recycleStamp = System.currentTimeMillis().toString()
            // Any exception becomes the step's failure text, except cancellation, which is
            // rethrown so cancelling the run stops it.
            suspend fun run(step: SyncStep) {
                control.paused.first { !it }
                val error = try {
                    apply(task, step, source, target, recycleStamp, control)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    e.message ?: e.toString()
                }
                done(step, error)
            }
            val byAction = plan.steps.groupBy { it.action }
            // Folders are made one at a time in path order, so each parent exists before its
            // children and before any copy into them.
            for (step in byAction[SyncPreviewAction.CreateDirectory].orEmpty().sortedBy { it.path }) run(step)
            // At most parallelism copies run at once (at least one); coroutineScope returns only
            // when every copy has finished.
            val permits = Semaphore(task.parallelism.coerceAtLeast(1))
            coroutineScope {
                for (step in plan.steps.filter { it.action in COPIES }) launch { permits.withPermit { run(step) } }
            }
            // Descending paths delete "a/b" before "a", so a folder is emptied before its own
            // deletion.
            for (step in plan.steps.filter { it.action in DELETES }.sortedByDescending { it.path }) run(step)
            // Quiet steps change nothing and are recorded as successes.
            for (step in plan.steps.filter { it.action in QUIET }) done(step, null)
            // Clean steps are only collected here; the source must not change until every target
            // has taken its copies.
            plan.steps.filter { it.action == SyncPreviewAction.CleanSource || it.action == SyncPreviewAction.CleanEmptyDirectory }.forEach { cleanSteps += plan to it }
            // Paths that failed on this or an earlier target keep their old baseline entry.
            updateBaseline(task, plan, source, target, failedPaths)
            val failed = targetItems.count { !it.success }
            // Success with no failures, Failure when every item failed, PartialSuccess between;
            // only up to ITEMS_KEPT failed items are stored on the target.
            targets += StorageTargetRun(
                destination = plan.destination,
                status = if (failed == 0) SyncRunStatus.Success else if (failed < targetItems.size) SyncRunStatus.PartialSuccess else SyncRunStatus.Failure,
                successCount = targetItems.size - failed,
                failureCount = failed,
                items = targetItems.filter { !it.success }.take(ITEMS_KEPT),
                operationTaskKey = plan.index.toLong(),
            )
        }
        // The source is cleaned once per path, after every target holds it.
        if (source != null) for ((plan, step) in cleanSteps.distinctBy { it.second.path }) {
            // A path that failed on any target stays on the source. distinctBy keeps the first
            // target's step, which gives the participant and ordinal.
            val error = when {
                step.action == SyncPreviewAction.CleanSource && step.path in failedPaths -> AppStrings.sync_result_failures
                // A folder is deleted only when walking it returns just itself, i.e. it is empty;
                // a folder already gone counts as success.
                step.action == SyncPreviewAction.CleanEmptyDirectory ->
                    runCatching { if (source.side.walk(source.side.stat(source.path(step.path)) ?: return@runCatching).size == 1) source.side.delete(source.path(step.path)) }.exceptionOrNull()?.message
                else -> runCatching { source.side.delete(source.path(step.path)) }.exceptionOrNull()?.message
            }
            val item = SyncRunItem(step.path, error ?: "", error == null, step.source, participant(plan.index))
            items += kindOf(step, task) to item
            queries.insertItem(record.runId, task.id, ordinals[plan.index to step] ?: 0, kindOf(step, task), item, recovery = false)
        }
        val ended = System.currentTimeMillis()
        val failures = items.count { !it.second.success }
        // Counts only successful items of the given kinds.
        fun count(vararg kinds: SyncRunItemKind) = items.count { it.first in kinds && it.second.success }
        // A startedAt already on the stored record wins over this call's start time.
        return record.copy(
            status = when {
                failures == 0 -> SyncRunStatus.Success
                failures < items.size -> SyncRunStatus.PartialSuccess
                else -> SyncRunStatus.Failure
            },
            startedAt = record.startedAt.takeIf { it > 0 } ?: started,
            endedAt = ended,
            successCount = items.size - failures,
            totalCount = items.size,
            failureCount = failures,
            copiedCount = count(SyncRunItemKind.Copy, SyncRunItemKind.Overwrite),
            renamedCount = count(SyncRunItemKind.Rename, SyncRunItemKind.Conflict),
            createdDirectoryCount = count(SyncRunItemKind.CreateDirectory),
            unchangedCount = count(SyncRunItemKind.Unchanged),
            skippedCount = count(SyncRunItemKind.Skip),
            transferredBytes = bytes,
            transferDurationMillis = ended - started,
            resultCounts = items.groupBy { it.first }.map { (kind, list) -> SyncRunResultCount(kind, list.count { it.second.success }, list.count { !it.second.success }) },
            detailCount = items.size,
            items = items.map { it.second }.filter { !it.success }.take(ITEMS_KEPT),
            targets = targets,
            participants = listOf(SyncRunParticipant(SOURCE, task.sourceType.name, listOf(task.sourcePath))) +
                plans.map { SyncRunParticipant(participant(it.index), it.destination.type.name, listOf(it.destination.path)) },
            policySnapshot = SyncPolicySnapshot(task.mode),
        )
    }

    /** Carries out one step; returns its failure text, or null when it went well. */
    private suspend fun apply(task: SyncTask, step: SyncStep, source: SyncSide, target: SyncSide, stamp: String, control: SyncRunControl): String? {
        // A step on the source side reverses the direction: it reads from the target and acts on
        // the source.
        val (from, to) = if (step.onSource) target to source else source to target
        return when (step.action) {
            SyncPreviewAction.CreateDirectory -> { makeFolders(to, step.path); null }
            SyncPreviewAction.Delete -> { to.side.delete(to.path(step.path)); null }
            SyncPreviewAction.Recycle -> { recycle(to, step.path, stamp); null }
            SyncPreviewAction.Copy -> transfer(task, from, to, step.path, step.path, FileOperationType.Replace, control)
            SyncPreviewAction.Overwrite -> {
                // In Mirror and Bidirectional with recycling, the file about to be replaced is
                // first moved into the run's recycle folder.
                if (task.recycleEnabled && task.mode in PROTECTED && to.side.stat(to.path(step.path)) != null) recycle(to, step.path, stamp)
                transfer(task, from, to, step.path, step.path, FileOperationType.Replace, control)
            }
            SyncPreviewAction.ConflictCopy -> if (task.mode == SyncMode.Bidirectional) {
                // Keep both: the target's version moves aside under a free name and reaches the
                // source under that name; the source's version then takes the path on the target.
                val aside = target.side.keepBoth(target.path(step.path), false)
                // After this rename the target path is free for the source's version.
                target.side.rename(target.path(step.path), aside)
                // Rebuilds the aside name as a relative path, stripping either separator. Example:
                // "docs/a.txt" set aside as ".../docs/a (1).txt" gives "docs/a (1).txt".
                val asideRelative = step.path.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" } + aside.substringAfterLast('/').substringAfterLast('\\')
                // The source's version is copied only when the first copy returns null (success);
                // otherwise the first failure text is the result.
                transfer(task, target, source, asideRelative, asideRelative, FileOperationType.Replace, control)
                    ?: transfer(task, source, target, step.path, step.path, FileOperationType.Replace, control)
            } else transfer(task, from, to, step.path, step.path, FileOperationType.Reserve, control)
            else -> null
        }
    }

    /**
     * Copies [path] from [from] to [relative] on [to] as a task of the task engine, waiting for
     * it within the task's timeout and continuing it up to its retry count.
     */
    private suspend fun transfer(task: SyncTask, from: SyncSide, to: SyncSide, path: String, relative: String, conflict: FileOperationType, control: SyncRunControl): String? {
        // Parent folders are made before queueing, so the task engine only has to write the file
        // into an existing folder.
        val destination = to.path(relative)
        val parent = relative.substringBeforeLast('/', "")
        if (parent.isNotEmpty()) makeFolders(to, parent)
        // The destination is given as the parent folder plus a name; the conflict type tells the
        // task engine how to treat an existing file there.
        val queued = taskState.addTask(
            Task(
                type = TaskType.Copy,
                status = StatusEnum.LOADING,
                params = mapOf(
                    "path" to from.path(path),
                    "target" to to.path(parent),
                    "name" to destination.substringAfterLast('/').substringAfterLast('\\'),
                    "conflict" to conflict.name,
                    "targetProtocol" to to.protocol.name,
                    "targetProtocolId" to to.protocolId,
                ),
                protocol = from.protocol,
                protocolId = from.protocolId,
            )
        )
        control.operationKeys += queued.key
        try {
            var attempt = 0
            while (true) {
                // The timeout applies to each attempt separately. A timeout cancels the engine
                // task and ends the step as interrupted, with no further retry.
                val finished = if (task.timeoutSeconds > 0) withTimeoutOrNull(task.timeoutSeconds * 1000) { awaitTask(queued.key) } else awaitTask(queued.key)
                if (finished == null) {
                    taskState.engine.cancel(queued.key)
                    return AppStrings.sync_interrupted
                }
                if (finished.status == StatusEnum.SUCCESS) return null
                // Example: retryCount 2 continues after the first and second failures and gives up
                // on the third, so a file gets retryCount + 1 tries.
                if (attempt++ >= task.retryCount) {
                    // The message comes from the first failing per-file result; the general
                    // failure text is used when none exists.
                    return taskState.engine.results(queued.key).firstOrNull { TaskResultCode.isFailure(it.second) }?.let { finished.resultMessage(it.first, it.second) }
                        ?: AppStrings.sync_result_failures
                }
                // Continues the same engine task instead of queueing a new one, so the same key is
                // awaited again.
                taskState.engine.continueTask(queued.key)
            }
        } finally {
            // Runs on success, failure and cancellation alike, so no key stays in the run's set
            // and no finished record stays in the engine.
            control.operationKeys -= queued.key
            taskState.engine.removeRecord(queued.key)
        }
    }

    /**
     * Waits for the engine's task list to show this key as SUCCESS or FAILURE; while the key is
     * absent its status reads null and the wait goes on.
     */
    private suspend fun awaitTask(key: Long): Task =
        taskState.engine.tasks.first { list -> list.firstOrNull { it.key == key }?.status.let { it == StatusEnum.SUCCESS || it == StatusEnum.FAILURE } }
            .first { it.key == key }

    /**
     * Checks and creates each prefix in turn; "a/b/c" checks "a", "a/b" and "a/b/c".
     */
    private suspend fun makeFolders(side: SyncSide, relative: String) {
        var path = ""
        for (part in relative.split('/')) {
            path = if (path.isEmpty()) part else "$path/$part"
            if (side.side.stat(side.path(path)) == null) side.side.createFolder(side.path(path))
        }
    }

    /** Moves [relative] into the recycle folder of this run on [side]. */
    private suspend fun recycle(side: SyncSide, relative: String, stamp: String) {
        // Keeps the entry's relative path under the stamp folder, so "docs/a.txt" goes to
        // RECYCLE_FOLDER/stamp/docs/a.txt.
        val inBin = "$RECYCLE_FOLDER/$stamp/$relative"
        makeFolders(side, inBin.substringBeforeLast('/'))
        side.side.rename(side.path(relative), side.path(inBin))
    }

    /** Removes the recycle folders on [side] older than [days]. */
    private suspend fun purgeRecycle(side: SyncSide, days: Int) {
        // Example: 30 days gives a cutoff 2,592,000,000 ms before now.
        val oldest = System.currentTimeMillis() - days * DAY_MS
        runCatching {
            // With no recycle folder this returns from purgeRecycle altogether; any failure while
            // purging is swallowed.
            val bin = side.side.stat(side.path(RECYCLE_FOLDER)) ?: return
            // Only direct children, the stamp folders, are considered. A name that is not a number
            // reads as Long.MAX_VALUE and is never purged.
            side.side.walk(bin).filter { (_, relative) -> relative.isNotEmpty() && !relative.contains('/') && !relative.contains('\\') }
                .filter { (info, _) -> (info.name.toLongOrNull() ?: Long.MAX_VALUE) < oldest }
                .forEach { (info, _) -> side.side.delete(info.path) }
        }
    }

    /**
     * Stores what both sides hold after the run, for the next run's comparison; failed paths
     * keep their old entry, and so does all of it when a side cannot be read.
     */
    private suspend fun updateBaseline(task: SyncTask, plan: SyncTargetPlan, source: SyncSide, target: SyncSide, failed: Set<String>) {
        // Both sides are rescanned after the run, so the baseline records what is really there,
        // not what was planned.
        val filters = filters(task, source)
        val s = runCatching { scan(source, task, filters) }.getOrNull() ?: return
        val t = runCatching { scan(target, task, filters) }.getOrNull() ?: return
        val index = plan.index.toLong()
        // Entries no longer on both sides are dropped unless the path failed, in which case the
        // old entry is left for the next comparison.
        val old = queries.selectBaseline(task.id, index).executeAsList().map { it.path }.toSet()
        queries.transaction {
            for (path in old - s.keys.intersect(t.keys) - failed) queries.removeBaseline(task.id, index, path)
            for (path in s.keys.intersect(t.keys) - failed) {
                val a = s.getValue(path)
                val b = t.getValue(path)
                // Only pairs of the same kind and, for files, the same size are recorded. Each
                // side's time is stored separately, which lets same() accept differing times
                // later.
                if (a.isDirectory == b.isDirectory && (a.isDirectory || a.size == b.size)) {
                    queries.putBaseline(task.id, index, SyncBaselineEntry(path, a.isDirectory, a.size, a.updatedDate, b.updatedDate))
                }
            }
        }
    }

    companion object {
        const val SOURCE = "source"
        const val RECYCLE_FOLDER = ".teldalor-recycle"
        /**
         * Time tolerance used by same().
         */
        private const val TIME_TOLERANCE_MS = 2_000L
        private const val DAY_MS = 86_400_000L
        private const val ITEMS_KEPT = 100
        /**
         * Modes in which an overwrite first moves the old file to the recycle folder.
         */
        private val PROTECTED = setOf(SyncMode.Mirror, SyncMode.Bidirectional)
        private val COPIES = setOf(SyncPreviewAction.Copy, SyncPreviewAction.Overwrite, SyncPreviewAction.ConflictCopy)
        private val DELETES = setOf(SyncPreviewAction.Delete, SyncPreviewAction.Recycle)
        /**
         * Actions recorded as done without touching either side.
         */
        private val QUIET = setOf(SyncPreviewAction.Unchanged, SyncPreviewAction.Skipped, SyncPreviewAction.HandledWithParent)

        /**
         * The participant name stored on items and targets; its index is the target's place in the
         * task's destination list.
         */
        fun participant(index: Int) = "target-$index"

        /**
         * Bidirectional keep-both copies are reported as Conflict, one-way reserved copies as
         * Rename, and both clean actions share CleanSource.
         */
        fun kindOf(step: SyncStep, task: SyncTask): SyncRunItemKind = when (step.action) {
            SyncPreviewAction.CreateDirectory -> SyncRunItemKind.CreateDirectory
            SyncPreviewAction.Copy -> SyncRunItemKind.Copy
            SyncPreviewAction.ConflictCopy -> if (task.mode == SyncMode.Bidirectional) SyncRunItemKind.Conflict else SyncRunItemKind.Rename
            SyncPreviewAction.Overwrite -> SyncRunItemKind.Overwrite
            SyncPreviewAction.Delete -> SyncRunItemKind.Delete
            SyncPreviewAction.Recycle -> SyncRunItemKind.Recycle
            SyncPreviewAction.CleanSource, SyncPreviewAction.CleanEmptyDirectory -> SyncRunItemKind.CleanSource
            SyncPreviewAction.Unchanged -> SyncRunItemKind.Unchanged
            SyncPreviewAction.Skipped -> SyncRunItemKind.Skip
            SyncPreviewAction.HandledWithParent -> SyncRunItemKind.Other
        }
    }
}
