/*
 * Renders sync tasks and their runs as Compose cards. SyncTaskSummaryCard shows a task's name,
 * source, mode, targets and schedule, and uses endpointText to turn each endpoint into text.
 * SyncRunRecordCard shows one run's header, counts, transfer speed, participants, per-target
 * results and item lines, and uses statusLabel and syncAverageBytesPerSecond for parts of that
 * text. Neither card changes any state: every retry, control and detail action goes to a callback
 * supplied by the caller, and the canControl flag decides which of those buttons appear or are
 * enabled.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.teldalor.extensions.fileOperationKey
import com.teldalor.extensions.formatFileSize
import com.teldalor.extensions.timestampToYMDHM
import com.teldalor.ui.components.model.StringMapUiState
import com.teldalor.ui.state.main.StorageDestination
import com.teldalor.ui.state.main.StorageGroupControl
import com.teldalor.ui.state.main.StorageTargetRun
import com.teldalor.ui.state.main.SyncMode
import com.teldalor.ui.state.main.SyncRunItemKind
import com.teldalor.ui.state.main.SyncRunRecord
import com.teldalor.ui.state.main.SyncRunStatus
import com.teldalor.ui.state.main.SyncTask
import com.teldalor.ui.state.main.SyncTaskAttention
import com.teldalor.utils.currentSyncTimeZone
import strings.AppStrings

/**
 * Read-only summary of one task; runtime statistics are drawn at the top only when the caller
 * passes them, and attention can replace the target list that is shown.
 */
@Composable
internal fun SyncTaskSummaryCard(
    task: SyncTask,
    deviceNameByIdUiState: StringMapUiState,
    runtime: SyncRuntimeStatistics? = null,
    attention: SyncTaskAttention? = null
) {
    val scheduleText = syncScheduleLabel(task)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RectangleShape,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f)
        )
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            if (runtime != null) SyncRuntimeStatisticsView(task.id, runtime)
            // A blank name, including one made only of spaces, falls back to the shared
            // unnamed-sync text.
            Text(
                task.name.ifBlank { AppStrings.ui_unnamed_sync },
                style = MaterialTheme.typography.titleMedium
            )
            val sourceEndpointText = endpointText(
                task.sourceType.name,
                task.sourceRef,
                task.sourcePath,
                deviceNameByIdUiState.items
            )
            Text(
                AppStrings.ui_source_arg0.format(sourceEndpointText),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(syncModeLabel(task.mode), style = MaterialTheme.typography.labelMedium)
            // Fixed targets from attention win only when that list is non-empty: an empty list
            // fails takeIf, becomes null, and task.destinations is used instead.
            val targets = attention?.fixedTargets?.takeIf(List<StorageDestination>::isNotEmpty)
                ?: task.destinations
            // When the mode is not Update, selectRecommended is set, there are destinations, and
            // attention has no fixed targets, only the candidate count is shown, not the list. For
            // example, three destinations with attention null give the candidate text with "3" and
            // no endpoint lines.
            if (
                task.mode != SyncMode.Update &&
                task.selectRecommended &&
                task.destinations.isNotEmpty() &&
                attention?.fixedTargets.isNullOrEmpty()
            ) {
                Text(
                    AppStrings.sync_recommended_candidates_arg0.format(task.destinations.size.toString()),
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (targets.isNotEmpty()) {
                // True only when the targets came from attention, so the heading names the fixed
                // recommended target instead of giving a count.
                val fixedTarget = attention?.fixedTargets?.isNotEmpty() == true
                Text(
                    if (fixedTarget) AppStrings.sync_fixed_recommended_target
                    else AppStrings.sync_participating_targets_arg0.format(targets.size.toString()),
                    style = MaterialTheme.typography.labelSmall
                )
                targets.forEach { target ->
                    Text(
                        endpointText(
                            target.type.name,
                            target.ref,
                            target.path,
                            deviceNameByIdUiState.items
                        ),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                // Reached only when both the fixed targets and the destinations are empty, so the
                // task's single target fields are shown instead.
                val targetEndpointText = endpointText(
                    task.targetType.name,
                    task.targetRef,
                    task.targetPath,
                    deviceNameByIdUiState.items
                )
                Text(
                    AppStrings.ui_target_arg0.format(targetEndpointText),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                AppStrings.ui_scheduling_arg0.format(scheduleText),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Card for one finished or running execution of a task. Buttons that act on the run are shown or
 * enabled only when canControl is true, except the failure-list button. Each action is only passed
 * up through the callbacks.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SyncRunRecordCard(
    task: SyncTask,
    record: SyncRunRecord,
    targetNames: Map<Long, String>,
    onRetry: () -> Unit,
    onTargetRetry: (Long) -> Unit,
    onItemRetry: (Long, String) -> Unit,
    onControl: (StorageGroupControl) -> Unit,
    canControl: Boolean = true,
    onShowFailures: () -> Unit = {},
    onShowDetails: (SyncRunItemKind?) -> Unit = {}
) {
    // Keyed on the two timestamps, so the text is formatted again only when one of them changes. A
    // change in currentSyncTimeZone alone does not reformat it while the same record is shown.
    val runTimeText = remember(record.startedAt, record.endedAt) {
        AppStrings.ui_start_arg0_end_arg1.format(
            record.startedAt.timestampToYMDHM(currentSyncTimeZone()),
            record.endedAt.timestampToYMDHM(currentSyncTimeZone())
        )
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Header: a retry run shows the id of the run it retried plus the status. Any other
            // run shows its trigger plus the status, except that Success becomes the no-changes
            // text when nothing was copied, renamed or created and at least one item was
            // unchanged. For example, counts of 0/0/0 with 5 unchanged show no changes, while 0
            // unchanged keeps the success label.
            Text(
                if (record.retryOfRunId > 0) {
                    AppStrings.sync_retry_run_arg0.format(record.retryOfRunId.toString()) +
                        " · " + statusLabel(record.status)
                } else {
                    record.trigger + " · " +
                        if (record.status == SyncRunStatus.Success &&
                            record.copiedCount + record.renamedCount + record.createdDirectoryCount == 0 &&
                            record.unchangedCount > 0
                        ) AppStrings.ui_no_changes else statusLabel(record.status)
                },
                style = MaterialTheme.typography.titleSmall
            )
            // Uses the run's own totalCount, whereas the per-target line below derives its total
            // from success plus failure.
            Text(
                AppStrings.ui_success_arg0_arg1_failure_arg2.format(
                    record.successCount.toString(),
                    record.totalCount.toString(),
                    record.failureCount.toString()
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                AppStrings.sync_counts_arg0_arg1_arg2_arg3_arg4.format(
                    record.copiedCount.toString(),
                    record.renamedCount.toString(),
                    record.createdDirectoryCount.toString(),
                    record.unchangedCount.toString(),
                    record.skippedCount.toString()
                ),
                style = MaterialTheme.typography.bodySmall
            )
            // Speed is the run's average over its whole transfer duration, not a live rate, and is
            // zero when no duration was recorded.
            Text(
                AppStrings.sync_transfer_arg0_arg1.format(
                    record.transferredBytes.formatFileSize(),
                    syncAverageBytesPerSecond(record).formatFileSize()
                ),
                style = MaterialTheme.typography.bodySmall
            )
            // One button per result kind; each opens the details filtered to that kind and is
            // disabled rather than hidden when canControl is false.
            if (record.resultCounts.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    record.resultCounts.forEach { count ->
                        TextButton(
                            enabled = canControl,
                            onClick = { onShowDetails(count.kind) }
                        ) {
                            Text(
                                syncResultLabel(count.kind) + " · " +
                                    AppStrings.sync_result_counts.format(
                                        count.successCount.toString(),
                                        count.failureCount.toString()
                                    )
                            )
                        }
                    }
                }
            }
            // The general details button passes null instead of a kind and appears only when there
            // is something to show: a stored detail count, run items, or items on any target.
            if (canControl && (record.detailCount > 0 || record.items.isNotEmpty() ||
                    record.targets.any { it.items.isNotEmpty() })
            ) {
                TextButton(onClick = { onShowDetails(null) }) {
                    Text(AppStrings.sync_result_details_action)
                }
            }
            // Unsaved counts are shown only when positive, so zero and negative values produce no
            // line.
            if (record.unsavedDetailCount > 0) {
                Text(
                    AppStrings.sync_result_unsaved.format(record.unsavedDetailCount.toString())
                )
            }
            if (record.unsavedFailureCount > 0) {
                Text(
                    AppStrings.sync_unsaved_failures_arg0.format(
                        record.unsavedFailureCount.toString()
                    )
                )
            }
            Text(
                runTimeText,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // A run without a policy snapshot is labelled as Update mode.
            val snapshotMode = record.policySnapshot?.mode
                ?: SyncMode.Update
            Text(syncModeLabel(snapshotMode), style = MaterialTheme.typography.labelMedium)
            if (record.participants.isNotEmpty()) {
                Text(
                    AppStrings.sync_run_participants,
                    style = MaterialTheme.typography.titleSmall
                )
                record.participants.forEach { participant ->
                    Text(participant.label, style = MaterialTheme.typography.labelMedium)
                    participant.paths.forEach { participantPath ->
                        Text(participantPath, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (record.targets.isNotEmpty()) {
                // One uncertain target is enough to turn the whole section heading into the
                // uncertain text.
                val uncertain = record.targets.any(StorageTargetRun::uncertain)
                Text(
                    if (uncertain) AppStrings.ui_storage_uncertain else AppStrings.ui_storage_group,
                    style = MaterialTheme.typography.titleMedium
                )
                record.targets.forEach { target ->
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The display name comes from targetNames via the network entry id. It
                        // falls back to the raw ref when the id is null or not in the map.
                        val name = target.destination.networkEntryId
                            ?.let(targetNames::get)
                            ?: target.destination.ref
                        // An uncertain target shows the uncertain text in place of its status.
                        Text(
                            name + " · " + target.destination.path + " · " +
                                if (target.uncertain) AppStrings.ui_storage_uncertain else statusLabel(target.status)
                        )
                        // For example, 3 successes and 2 failures show 3 of 5 with 2 failures
                        // here, even if the target had other items that were neither.
                        Text(
                            AppStrings.ui_success_arg0_arg1_failure_arg2.format(
                                target.successCount.toString(),
                                (target.successCount + target.failureCount).toString(),
                                target.failureCount.toString()
                            ),
                            style = MaterialTheme.typography.bodySmall
                        )
                        if (target.message.isNotBlank()) {
                            Text(
                                target.message,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Only failed items that still have a source can be retried
                        target.items
                            .filter { item -> canControl && !item.success && item.source != null }
                            .take(8)
                            .forEach { item ->
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Weight 1f gives the path and message the remaining width so
                                    // the retry button keeps its size. Because of take(8) above,
                                    // at most eight of these rows appear per target.
                                    Text(
                                        item.path + " · " + item.message,
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.weight(1f)
                                    )
                                    TextButton(
                                        onClick = {
                                            item.source?.let {
                                                // The source is checked again when the button is
                                                // clicked. Items reach this row only after the
                                                // filter found a source, so the retry normally fires
                                                // with the target's operation key and the source's
                                                // file operation key.
                                                onItemRetry(
                                                    target.operationTaskKey,
                                                    it.fileOperationKey()
                                                )
                                            }
                                        }
                                    ) {
                                        Text(AppStrings.ui_retry)
                                    }
                                }
                            }
                        // Only Failure, PartialSuccess and Canceled targets get a retry button;
                        // Interrupted and every other status get none.
                        if (
                            canControl &&
                            target.status in listOf(
                                SyncRunStatus.Failure,
                                SyncRunStatus.PartialSuccess,
                                SyncRunStatus.Canceled
                            )
                        ) {
                            TextButton(
                                onClick = { onTargetRetry(target.operationTaskKey) }
                            ) { Text(AppStrings.sync_retry_target) }
                        }
                    }
                }
                // Pause, resume and cancel sit inside the targets block, so they need at least one
                // target as well as a Running or Queued run. All three buttons are shown together,
                // whatever state the run is in.
                if (canControl &&
                    (record.status == SyncRunStatus.Running || record.status == SyncRunStatus.Queued)
                ) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(
                            onClick = { onControl(StorageGroupControl.Pause) }
                        ) { Text(AppStrings.sync_action_pause) }
                        TextButton(
                            onClick = { onControl(StorageGroupControl.Resume) }
                        ) { Text(AppStrings.sync_action_resume) }
                        TextButton(
                            onClick = { onControl(StorageGroupControl.Cancel) }
                        ) { Text(AppStrings.sync_action_cancel) }
                    }
                }
                Text(
                    AppStrings.ui_storage_lifecycle,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // At most the first eight run-level items are listed. Each is cut to one line, with a
            // check or cross prefix and the error colour for failures.
            record.items.take(8).forEach { item ->
                val prefix = if (item.success) "✓" else "✗"
                val text = "$prefix ${item.path} ${item.message}"
                val itemTextColor = if (item.success) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.error
                }
                Text(
                    text,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = itemTextColor,
                )
            }
            // Opening the failure list does not depend on canControl, while the retry chip below
            // does.
            if (record.failureCount > 0) {
                TextButton(onClick = onShowFailures) {
                    Text(AppStrings.sync_result_failures)
                }
            }
            if (canControl && record.failureCount > 0) {
                val label = @Composable { Text(AppStrings.ui_retry_failed_files) }
                AssistChip(
                    onClick = onRetry,
                    label = label,
                    leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) }
                )
            }

        }
    }
}


/**
 * Has no else branch, so adding a SyncRunStatus value stops this when from compiling until the new
 * value gets a label.
 */
internal fun statusLabel(status: SyncRunStatus): String = when (status) {
    SyncRunStatus.Idle -> AppStrings.sync_status_idle
    SyncRunStatus.Queued -> AppStrings.ui_queuing
    SyncRunStatus.Running -> AppStrings.ui_executing
    SyncRunStatus.Success -> AppStrings.ui_success
    SyncRunStatus.PartialSuccess -> AppStrings.ui_partially_successful
    SyncRunStatus.Failure -> AppStrings.ui_failed
    SyncRunStatus.Canceled -> AppStrings.ui_canceled
    SyncRunStatus.Interrupted -> AppStrings.sync_interrupted
}

/**
 * Matches on the type's name string, as the callers pass enum names. Any other type is shown as
 * its raw name. The colon and path are added after the whole when, so every branch ends with them.
 * Local ignores ref, a blank Network ref shows "?", and a Device ref that is missing from the map
 * or maps to a blank name also shows "?". For example, an unknown device with path /a gives the
 * device text with "?" followed by ":/a".
 */
internal fun endpointText(type: String, ref: String, path: String, deviceNameById: Map<String, String>): String = when (type) {
    "Network" -> AppStrings.ui_network_arg0.format(ref.ifBlank { "?" })
    "Local" -> AppStrings.ui_local
    "Device" -> AppStrings.ui_device_arg0.format((deviceNameById[ref] ?: "").ifBlank { "?" })
    else -> type
} + ":" + path

/**
 * Returns zero for a zero or negative duration, which avoids dividing by zero, and clamps negative
 * byte counts to zero. For example, 5,000,000 bytes over 2,000 ms gives 5,000,000 × 1,000 / 2,000
 * = 2,500,000 bytes per second. Any fraction is cut off by toLong.
 */
fun syncAverageBytesPerSecond(record: SyncRunRecord): Long =
    if (record.transferDurationMillis <= 0L) 0L
    else (record.transferredBytes.toDouble().coerceAtLeast(0.0) * 1_000.0 / record.transferDurationMillis).toLong()
