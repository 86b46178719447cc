/*
 * Computes and shows live transfer statistics for a sync task. syncRuntimeStatistics turns a task
 * list and a set of wait reasons into one SyncRuntimeStatistics value.
 * rememberSyncRuntimeStatistics calls a caller-supplied sampler every 500 ms while the task runs
 * and gives null otherwise. SyncRuntimeStatisticsView then renders the speed, the parallel count
 * and any wait reasons.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.data.StatusEnum
import com.teldalor.extensions.formatSpeed
import com.teldalor.service.operation.TransferWaitReason
import com.teldalor.ui.state.main.Task
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import strings.AppStrings

internal fun syncRuntimeStatistics(
    tasks: List<Task>,
    waiting: Set<TransferWaitReason>,
): SyncRuntimeStatistics {
    // Only tasks in LOADING status count toward speed and parallelism.
    val runningTasks = tasks.filter { it.status == StatusEnum.LOADING }
    // Non-null per-task speeds are summed, so 1000.0 and 500.0 give 1500.0 before toLong and
    // formatSpeed. With no measurements, or a non-finite sum, speed stays null and the view shows
    // "--".
    val speedBytesPerSecond = runningTasks.mapNotNull { it.runtimeByteSpeedPerSecond() }
        .takeIf { measurements -> measurements.isNotEmpty() }
        ?.sum()
        ?.let { measuredSpeed -> measuredSpeed.takeIf { it.isFinite() } }
    return SyncRuntimeStatistics(
        speed = speedBytesPerSecond?.toLong()?.formatSpeed(),
        parallelism = runningTasks.sumOf { it.activeParallelCount() },
        waiting = waiting,
    )
}

@Composable
internal fun rememberSyncRuntimeStatistics(
    taskId: Long,
    running: Boolean,
    sample: () -> SyncRuntimeStatistics,
): SyncRuntimeStatistics? {
    // Keyed on taskId, so switching tasks discards the previous task's statistics.
    var statistics by remember(taskId) { mutableStateOf<SyncRuntimeStatistics?>(null) }
    // The running loop reads the latest sampler lambda without restarting the effect when the
    // caller passes a new one.
    val currentSample by rememberUpdatedState(sample)

    // Re-samples the statistics every 500 ms while the task is running.
    LaunchedEffect(taskId, running) {
        // Clearing first stops a sample from an earlier run from showing after a restart or stop.
        statistics = null
        if (!running) return@LaunchedEffect
        while (isActive) {
            statistics = currentSample()
            delay(500L)
        }
    }

    // While the effect has not yet reacted to running becoming false, a leftover value could
    // remain, so it is hidden here.
    return statistics.takeIf { running }
}

@Composable
internal fun SyncRuntimeStatisticsView(
    taskId: Long,
    statistics: SyncRuntimeStatistics,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.testTag("sync-runtime-$taskId"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = AppStrings.ui_speed_arg0.format(statistics.speed ?: "--"),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = AppStrings.sync_current_file_parallelism.format(statistics.parallelism.toString()),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (statistics.waiting.isNotEmpty()) {
            // Iterating the enum entries rather than the set keeps labels in declaration order.
            // The exhaustive when needs a new branch for each added reason.
            val labels = TransferWaitReason.entries
                .filter { it in statistics.waiting }
                .joinToString(" · ") { reason ->
                    when (reason) {
                        TransferWaitReason.DeviceBusy -> AppStrings.sync_wait_device_busy
                        TransferWaitReason.Receiver -> AppStrings.sync_wait_receiver
                        TransferWaitReason.Backoff -> AppStrings.sync_wait_backoff
                    }
                }
            Text(
                text = labels,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
