package com.teldalor.ui.state.main

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.service.network.StorageReference
import kotlinx.serialization.Serializable

/** Where a sync endpoint is: this computer, another TeldaLor device, or a saved network storage. */
@Serializable
enum class SyncEndpointType { Local, Device, Network }

/**
 * How a task syncs: one way without deletes ([Update]), one way making the target equal
 * ([Mirror]), copy then delete the source ([BackupThenClean]), or both ways ([Bidirectional]).
 */
@Serializable
enum class SyncMode { Update, Mirror, BackupThenClean, Bidirectional }

/** What a one-way run does with a file that differs on the target. */
@Serializable
enum class SyncConflictPolicy { Replace, Skip, Rename }

/** Which side wins when a file changed on both sides of a bidirectional task. */
@Serializable
enum class SyncBidiConflictPolicy { KeepBoth, Newer, Source, Target }

@Serializable
enum class SyncScheduleType { Manual, Interval, Daily, Weekly }

@Serializable
enum class SyncNotifyLevel { All, FailuresAndConfirmations, Off }

@Serializable
enum class SyncRunStatus { Idle, Queued, Running, Success, PartialSuccess, Failure, Canceled, Interrupted }

/** What a run did with one item. */
@Serializable
enum class SyncRunItemKind { Other, Copy, Rename, CreateDirectory, Unchanged, Skip, Delete, Recycle, Overwrite, Conflict, CleanSource, Recovery }

/** What a previewed run would do with one item. */
@Serializable
enum class SyncPreviewAction {
    CreateDirectory, Copy, ConflictCopy, Overwrite, Delete, Recycle, CleanEmptyDirectory, CleanSource, Unchanged, Skipped, HandledWithParent,
}

/** A control of a storage target's running transfer. */
enum class StorageGroupControl { Pause, Resume, Cancel }

/**
 * One sync task: a source endpoint synced to a target (or, as a backup, to [destinations], the
 * first of which is the target) by [mode], with its filters, protection, schedule and execution
 * settings. [ownerDeviceId] alone runs it.
 */
@Serializable
data class SyncTask(
    val id: Long = 0,
    val name: String = "",
    val enabled: Boolean = true,
    val createdAt: Long = 0,
    val ownerDeviceId: String = "",
    val lastStatus: SyncRunStatus = SyncRunStatus.Idle,
    val sourceType: SyncEndpointType = SyncEndpointType.Local,
    val sourceRef: String = "",
    val sourcePath: String = "",
    val sourceStorageReference: StorageReference? = null,
    val targetType: SyncEndpointType = SyncEndpointType.Local,
    val targetRef: String = "",
    val targetPath: String = "",
    val targetStorageReference: StorageReference? = null,
    val includeSubdirectories: Boolean = true,
    val includeEmptyDirectories: Boolean = true,
    val useIgnoreFiles: Boolean = false,
    val ignoreFileNames: List<String> = emptyList(),
    val filterRaw: String = "",
    val includeRaw: String = "",
    val conflictPolicy: SyncConflictPolicy = SyncConflictPolicy.Replace,
    val mode: SyncMode = SyncMode.Update,
    val bidiConflictPolicy: SyncBidiConflictPolicy = SyncBidiConflictPolicy.Newer,
    val recycleEnabled: Boolean = true,
    val recycleRetentionDays: Int = 30,
    val deleteThreshold: Int = 30,
    val backup: Boolean = false,
    val destinations: List<StorageDestination> = emptyList(),
    val selectRecommended: Boolean = false,
    val selectedSources: List<String> = emptyList(),
    val currentSourceReferences: List<StorageReference> = emptyList(),
    val useTargetScopeForNextRun: Boolean = false,
    val ignoredFilterRules: List<String> = emptyList(),
    val notifyLevel: SyncNotifyLevel = SyncNotifyLevel.All,
    val triggerOnDeviceConnect: Boolean = false,
    val triggerOnNetworkAvailable: Boolean = false,
    val requireWifi: Boolean = false,
    val requireCharging: Boolean = false,
    val scheduleType: SyncScheduleType = SyncScheduleType.Manual,
    val scheduleTimeMinutes: Int = 0,
    val scheduleWeekdays: Int = 0b1111111,
    val intervalMinutes: Long = 15,
    val retryCount: Int = 2,
    val timeoutSeconds: Long = 0,
    val parallelism: Int = 2,
)

/** An endpoint offered in the edit form, as a source when [canRead], as a target when [canWrite]. */
data class SyncEndpoint(
    val type: SyncEndpointType,
    val ref: String,
    val label: String,
    val canRead: Boolean = true,
    val canWrite: Boolean = true,
)

/** A backup destination: a folder [path] on an endpoint; [networkEntryId] names the storage's entry. */
@Serializable
data class StorageDestination(
    val type: SyncEndpointType,
    val ref: String,
    val path: String,
    val networkEntryId: Long? = null,
    val storageReference: StorageReference? = null,
)

/** The destination [basePath] on this storage. */
fun NetworkEntry.storageDestination(basePath: String, storageReference: StorageReference?): StorageDestination =
    StorageDestination(SyncEndpointType.Network, network.protocolId, basePath, id, storageReference)

@Serializable
data class SyncRunResultCount(val kind: SyncRunItemKind, val successCount: Int, val failureCount: Int)

@Serializable
data class SyncRunParticipant(val id: String, val label: String, val paths: List<String>)

@Serializable
data class SyncPolicySnapshot(val mode: SyncMode)

/** One item of a run: its path, whether it went well, the source entry it came from, and the participant (`target-N`). */
@Serializable
data class SyncRunItem(
    val path: String,
    val message: String = "",
    val success: Boolean = true,
    val source: FileSimpleInfo? = null,
    val participant: String = "target-0",
)

/** The run on one storage target; [operationTaskKey] names the target within its run record. */
@Serializable
data class StorageTargetRun(
    val destination: StorageDestination,
    val status: SyncRunStatus,
    val uncertain: Boolean = false,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val message: String = "",
    val items: List<SyncRunItem> = emptyList(),
    val operationTaskKey: Long = 0,
)

/** One run of a task with its counts, bytes, duration and targets. */
@Serializable
data class SyncRunRecord(
    val runId: Long = 0,
    val taskId: Long = 0,
    val trigger: String = "",
    val status: SyncRunStatus = SyncRunStatus.Idle,
    val startedAt: Long = 0,
    val endedAt: Long = 0,
    val successCount: Int = 0,
    val totalCount: Int = 0,
    val failureCount: Int = 0,
    val copiedCount: Int = 0,
    val renamedCount: Int = 0,
    val createdDirectoryCount: Int = 0,
    val unchangedCount: Int = 0,
    val skippedCount: Int = 0,
    val transferredBytes: Long = 0,
    val transferDurationMillis: Long = 0,
    val resultCounts: List<SyncRunResultCount> = emptyList(),
    val detailCount: Int = 0,
    val unsavedDetailCount: Int = 0,
    val unsavedFailureCount: Int = 0,
    val items: List<SyncRunItem> = emptyList(),
    val targets: List<StorageTargetRun> = emptyList(),
    val participants: List<SyncRunParticipant> = emptyList(),
    val policySnapshot: SyncPolicySnapshot? = null,
    val retryOfRunId: Long = 0,
)

/** A stored detail row of a run (or a recovery group); [ordinal] is unique across pages. */
data class SyncRunDetailRow(val ordinal: Long, val kind: SyncRunItemKind, val item: SyncRunItem)

/** A failed item of a run. */
data class SyncFailureItem(val path: String, val message: String, val participant: String = "target-0")

data class SyncPreviewCount(val count: Int, val bytes: Long)

data class SyncPreviewItem(val relativePath: String, val action: SyncPreviewAction, val conflict: Boolean = false, val size: Long = 0)

/** What a previewed run would do, kept under [token] until confirmed or discarded. */
data class SyncRunPreview(
    val token: String,
    val taskId: Long,
    val taskName: String,
    val mode: SyncMode,
    val counts: Map<SyncPreviewAction, SyncPreviewCount>,
    val itemCount: Int,
    val conflictCount: Int,
    val conflictItemCount: Int,
    val participants: Map<String, String>,
    val unexpectedlyEmptyScopes: List<Pair<String, String>>,
    val requiresFirstConfirmation: Boolean,
    val recycleEnabled: Boolean,
    val fixedRecommendedTarget: Boolean,
    val pendingDeletionsOnly: Boolean,
    val comparisonReadBytes: Long,
    val pendingRunId: Long?,
)

/** What a task card points out: the fixed targets of a scoped task. */
data class SyncTaskAttention(val fixedTargets: List<StorageDestination>?)

/** Saving found tasks that sync the other way between the same folders. */
class SyncReverseTaskException(val tasks: List<SyncTask>) : Exception()
