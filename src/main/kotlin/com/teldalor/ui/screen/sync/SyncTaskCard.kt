package com.teldalor.ui.screen.sync

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.service.sync.SyncRunCondition
import com.teldalor.ui.components.model.StringMapUiState
import com.teldalor.ui.state.main.SyncRunStatus
import com.teldalor.ui.state.main.SyncScheduleType
import com.teldalor.ui.state.main.SyncTask
import com.teldalor.ui.state.main.SyncTaskAttention
import strings.AppStrings

/**
 * One task of the sync list: name, endpoints, schedule, last status, owner and waiting notes, the
 * live statistics of a run, a run / cancel button and the task menu. The callbacks, in the names
 * [SyncTaskItemContent] passes: [onOpenTask] and [onOpenHistory] open the run details,
 * [onRunTask] runs now, [onShowWaitingConditions] cancels the active run, [onStopTask] toggles
 * scheduling, [onOpenSettings] edits (or takes ownership), [onRetryTask] duplicates,
 * [onClearTaskErrors] deletes, [onOpenConditions] previews the next run and [onOpenLogs] reviews
 * pending deletions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SyncTaskCard(
    task: SyncTask,
    ownedByCurrentDevice: Boolean,
    deviceNameProvider: StringMapUiState,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onToggleSelection: () -> Unit,
    onOpenTask: () -> Unit,
    onOpenHistory: () -> Unit,
    onRunTask: () -> Unit,
    onStopTask: () -> Unit,
    onOpenSettings: () -> Unit,
    onRetryTask: () -> Unit,
    onClearTaskErrors: () -> Unit,
    currentTaskAttention: SyncTaskAttention?,
    waitingRunConditions: Set<SyncRunCondition>?,
    onShowWaitingConditions: () -> Unit,
    onOpenConditions: () -> Unit,
    onOpenLogs: () -> Unit,
    runtimeStatistics: SyncRuntimeStatistics?,
) {
    var menuExpanded by remember { mutableStateOf(false) }
    val running = ownedByCurrentDevice && (task.lastStatus == SyncRunStatus.Running || task.lastStatus == SyncRunStatus.Queued)
    Card(
        modifier = Modifier.fillMaxWidth().testTag("sync-task-${task.id}")
            .combinedClickable(
                onClick = if (isSelectionMode) onToggleSelection else onOpenTask,
                onLongClick = onToggleSelection,
            ),
        colors = if (isSelected) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        else CardDefaults.cardColors(),
    ) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (isSelectionMode) Checkbox(checked = isSelected, onCheckedChange = { onToggleSelection() })
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(task.name.ifBlank { AppStrings.ui_unnamed_sync }, style = MaterialTheme.typography.titleMedium)
                Text(
                    endpointText(task.sourceType.name, task.sourceRef, task.sourcePath, deviceNameProvider.items) +
                        " → " + endpointText(task.targetType.name, task.targetRef, task.targetPath, deviceNameProvider.items),
                    style = MaterialTheme.typography.bodySmall,
                )
                val schedule = when (task.scheduleType) {
                    SyncScheduleType.Manual -> AppStrings.ui_manual
                    SyncScheduleType.Interval -> AppStrings.ui_every_arg0_minutes.format(task.intervalMinutes.toString())
                    SyncScheduleType.Daily -> AppStrings.sync_schedule_daily
                    SyncScheduleType.Weekly -> AppStrings.sync_schedule_weekly
                }
                Text(
                    listOf(
                        schedule,
                        if (task.enabled) AppStrings.ui_scheduled_execution_enabled else AppStrings.ui_scheduled_execution_closed,
                        statusLabel(task.lastStatus),
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                if (!ownedByCurrentDevice) {
                    Text(AppStrings.ui_sync_other_agent_notice, style = MaterialTheme.typography.bodySmall)
                }
                if (!currentTaskAttention?.fixedTargets.isNullOrEmpty()) {
                    Text(AppStrings.sync_fixed_recommended_target, style = MaterialTheme.typography.bodySmall)
                }
                waitingRunConditions?.let { conditions ->
                    Text(
                        syncWaitingConditionsLabel(conditions),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                runtimeStatistics?.let { SyncRuntimeStatisticsView(task.id, it) }
            }
            if (!isSelectionMode && ownedByCurrentDevice) {
                if (running) {
                    IconButton(onClick = onShowWaitingConditions, modifier = Modifier.testTag("sync-cancel-${task.id}")) {
                        Icon(Icons.Default.Stop, AppStrings.ui_cancel_task)
                    }
                } else {
                    IconButton(onClick = onRunTask, modifier = Modifier.testTag("sync-run-${task.id}")) {
                        Icon(Icons.Default.PlayArrow, AppStrings.ui_manual_execution)
                    }
                }
            }
            if (!isSelectionMode) {
                Box {
                    IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Default.MoreVert, AppStrings.ui_more_actions) }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        val item: @Composable (String, () -> Unit) -> Unit = { text, action ->
                            DropdownMenuItem(text = { Text(text) }, onClick = { menuExpanded = false; action() })
                        }
                        item(if (ownedByCurrentDevice) AppStrings.ui_edit else AppStrings.sync_take_ownership, onOpenSettings)
                        item(AppStrings.ui_history_record, onOpenHistory)
                        if (ownedByCurrentDevice) {
                            item(AppStrings.sync_preview_title, onOpenConditions)
                            item(AppStrings.sync_review_pending_deletions, onOpenLogs)
                        }
                        item(
                            if (task.enabled) AppStrings.ui_scheduled_execution_closed else AppStrings.ui_enable_scheduled_execution,
                            onStopTask,
                        )
                        item(AppStrings.ui_network_duplicate, onRetryTask)
                        item(AppStrings.ui_delete, onClearTaskErrors)
                    }
                }
            }
        }
    }
}
