package com.teldalor.ui.state.main

import com.teldalor.service.sync.SyncEngine
import com.teldalor.service.sync.SyncRunCondition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import strings.AppStrings

/**
 * Plans a run of the task without carrying it out and keeps its rows under a new token. With
 * [pendingDeletionsOnly], only the deletions are listed (the pending run's review).
 */
suspend fun SyncState.createSyncPreview(taskId: Long, pendingDeletionsOnly: Boolean): Result<SyncRunPreview> = withContext(Dispatchers.IO) {
    runCatching {
        val task = getTask(taskId) ?: error(AppStrings.sync_task_not_found)
        val plans = engine.plan(task)
        plans.firstNotNullOfOrNull { it.error }?.let { error(it) }
        val deletions = setOf(SyncPreviewAction.Delete, SyncPreviewAction.Recycle, SyncPreviewAction.HandledWithParent)
        val items = plans.flatMap { plan -> plan.steps.map { SyncPreviewItem(it.path, it.action, it.conflict, it.size) } }
            .filter { !pendingDeletionsOnly || it.action in deletions }
        val token = newPreviewToken()
        val pending = pendingRunId(taskId)
        syncQueries.insertPreview(token, taskId, System.currentTimeMillis(), pending, items)
        SyncRunPreview(
            token = token,
            taskId = taskId,
            taskName = task.name,
            mode = task.mode,
            counts = items.groupBy { it.action }.mapValues { (_, list) -> SyncPreviewCount(list.size, list.sumOf { it.size }) },
            itemCount = items.size,
            conflictCount = items.count { it.conflict },
            conflictItemCount = items.filter { it.conflict }.map { it.relativePath }.distinct().size,
            participants = mapOf(SyncEngine.SOURCE to task.sourcePath) + plans.associate { SyncEngine.participant(it.index) to it.destination.path },
            unexpectedlyEmptyScopes = plans.flatMap { it.emptyScopes }.distinct(),
            requiresFirstConfirmation = recordsFor(taskId).isEmpty(),
            recycleEnabled = task.recycleEnabled,
            fixedRecommendedTarget = task.selectRecommended,
            pendingDeletionsOnly = pendingDeletionsOnly,
            comparisonReadBytes = 0,
            pendingRunId = pending,
        )
    }
}

/** Drops a preview's token and rows; whether the token was there. */
suspend fun SyncState.discardSyncPreview(token: String): Boolean = withContext(Dispatchers.IO) {
    val known = syncQueries.selectPreview(token).executeAsOneOrNull() != null
    syncQueries.deletePreview(token)
    known
}

/** A page of a preview's rows, of one [action] (all when null), conflicts only if asked. */
suspend fun SyncState.syncPreviewPage(
    token: String,
    offset: Int = 0,
    action: SyncPreviewAction?,
    conflictsOnly: Boolean,
    limit: Int = PREVIEW_PAGE_SIZE,
): List<SyncPreviewItem> = withContext(Dispatchers.IO) {
    syncQueries.selectPreviewItems(token, action, conflictsOnly, offset.toLong(), limit.toLong()).executeAsList()
}

/**
 * Runs the previewed task with its deletions confirmed (also those pending) and drops the
 * token; gives the task id. [ignore] passes unmet run conditions.
 */
suspend fun confirmSyncPreview(syncState: SyncState, token: String, ignore: Boolean): Result<Long> = withContext(Dispatchers.IO) {
    runCatching {
        val (taskId, pending) = syncState.syncQueries.selectPreview(token).executeAsOneOrNull() ?: error(AppStrings.sync_pending_deletions_changed)
        syncState.syncQueries.deletePreview(token)
        syncState.startRun(taskId, SyncState.TRIGGER_PREVIEW, retryOf = pending ?: 0, confirmed = true) ?: error(AppStrings.sync_already_active)
        taskId
    }
}

/** Rejects the pending deletions of run [pendingRunId]; whether they were still pending. */
suspend fun rejectPendingSyncDeletions(syncState: SyncState, taskId: Long, pendingRunId: Long): Boolean =
    withContext(Dispatchers.IO) { syncState.rejectPending(taskId, pendingRunId) }

/**
 * Whether a run must go through the preview: deletions are pending, or a Mirror or
 * Bidirectional task has not run yet.
 */
fun requiresSyncPreview(syncState: SyncState, task: SyncTask): Boolean =
    syncState.pendingRunId(task.id) != null ||
        (task.mode == SyncMode.Mirror || task.mode == SyncMode.Bidirectional) && syncState.recordsFor(task.id).isEmpty()

/** The run conditions of [task] not met now; Wi-Fi and charging cannot be read on a desktop, so none. */
fun SyncState.unmetRunConditions(task: SyncTask): Set<SyncRunCondition> = emptySet()

/** What the task's card points out: the fixed targets of a task that selects a recommended one. */
fun SyncState.currentTaskAttention(taskId: Long): SyncTaskAttention? =
    getTask(taskId)?.takeIf { it.selectRecommended }?.let { SyncTaskAttention(it.destinations) }

/** A page of the rows stopped runs of a task left undone. */
suspend fun SyncState.pendingRecoveryPage(taskId: Long, offset: Long = 0, limit: Int): List<SyncRunDetailRow> = withContext(Dispatchers.IO) {
    syncQueries.selectRecovery(taskId, offset, limit.toLong()).executeAsList()
}

/** A page of a run's detail rows of [kind] (all when null). */
suspend fun SyncState.runDetailPage(record: SyncRunRecord, offset: Long, limit: Int, kind: SyncRunItemKind?): List<SyncRunDetailRow> =
    withContext(Dispatchers.IO) { syncQueries.selectItems(record.runId, kind, offset, limit.toLong()).executeAsList() }

/** What decides a task's files: its endpoints, mode and filters; compared with `!=`. */
fun syncDefinitionFingerprint(task: SyncTask): Any = listOf(
    task.sourceType, task.sourceRef, task.sourcePath, task.targetType, task.targetRef, task.targetPath, task.destinations,
    task.mode, task.filterRaw, task.includeRaw, task.useIgnoreFiles, task.ignoreFileNames, task.includeSubdirectories, task.includeEmptyDirectories,
)

private const val PREVIEW_PAGE_SIZE = 100
