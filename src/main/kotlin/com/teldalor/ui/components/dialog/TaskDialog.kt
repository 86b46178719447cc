/*
 * Shows a task's details in a dialog that keeps itself current by polling the task list every 500
 * ms, and offers actions that depend on the task's status. TaskInfoDialogContainer injects
 * TaskState and FileState and gets the newest copy of the task from rememberRefreshingTask. From
 * that copy it derives whether the task can be continued, the failure count, the failure summary
 * and the last queued result, packs them into TaskInfoDialogUiState, and passes that with action
 * lambdas to TaskInfoDialog. TaskInfoDialog chooses buttons from the status and leaves the body to
 * FileOperation, which draws progress counts, runtime metrics and scrollable result text. The
 * dialog closes itself when the task leaves the list, or when a dialog opened on a loading or
 * paused task reaches SUCCESS with no failures.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.teldalor.data.StatusEnum
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.formatTaskResultDisplay
import com.teldalor.ui.state.main.normalizeTaskResultDisplay
import com.teldalor.utils.scrollToAfterFrame
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import strings.AppStrings
import kotlin.time.Duration.Companion.milliseconds

/**
 * 任务信息弹窗容器组件
 *
 * 订阅任务刷新与文件操作依赖，持续展示匹配任务的最新信息，
 * 并处理暂停、恢复、取消、继续、删除和查看结果等副作用。
 *
 * @param task 原始任务快照，实际渲染以最新仓库数据为准
 * @param onDismiss 关闭或删除任务后的关闭回调
 * @param onToResult 查看结果的回调
 */
@Composable
fun TaskInfoDialogContainer(
    task: Task,
    onDismiss: () -> Unit,
    onToResult: () -> Unit
) {
    val taskState = koinInject<TaskState>()
    val fileState = koinInject<FileState>()
    val latestTask = rememberRefreshingTask(
        task = task,
        taskState = taskState,
        onTaskMissing = onDismiss
    )
    // Keyed only on task.key, so this records the status at the moment the dialog opened; later
    // polled copies never change it. A dialog opened on an already finished task therefore never
    // closes itself.
    val openedAsActiveTask = remember(task.key) {
        task.status.isTaskDialogActiveStatus()
    }
    val needsContinueState = latestTask.status == StatusEnum.FAILURE
    // Recomputed when the polled task differs from the previous one or when taskState.revision
    // changes; otherwise the cached answer is reused. needsContinueState is checked first, so
    // canContinueTask is not called for non-failed tasks.
    val canContinueTask = remember(latestTask, taskState.revision) {
        needsContinueState && taskState.canContinueTask(latestTask)
    }
    val currentFailureCount = remember(latestTask, taskState.revision) {
        taskState.getFailureCount(latestTask)
    }

    // 以活动任务打开的弹窗，在任务无失败地成功完成后自动关闭。
    LaunchedEffect(openedAsActiveTask, latestTask.status, currentFailureCount) {
        // Example: the dialog opens on a LOADING task that later turns SUCCESS with 0 failures, so
        // it dismisses. With 2 failures it stays open, so the user can reach the view-result
        // button.
        if (openedAsActiveTask &&
            latestTask.status.isTaskDialogSuccessfulStatus() &&
            currentFailureCount == 0
        ) {
            onDismiss()
        }
    }
    val failureSummary = remember(latestTask, taskState.revision) {
        taskState.getFailureSummary(latestTask)
    }
    // Only loading or paused tasks get a queue entry, and only the last one from the snapshot.
    // Other statuses get an empty list, so FileOperation falls back to the transient message or
    // the result summary.
    val queueResults = remember(latestTask, taskState.revision) {
        if (latestTask.status == StatusEnum.LOADING || latestTask.status == StatusEnum.PAUSE) {
            val snapshotResults = taskState.loadTaskDisplayResultsSnapshot(latestTask)
            snapshotResults.takeLast(1)
        } else {
            emptyList()
        }
    }
    val uiState = TaskInfoDialogUiState(
        task = latestTask,
        canContinueTask = canContinueTask,
        failureCount = currentFailureCount,
        failureSummary = failureSummary,
        queueResults = queueResults
    )

    // Delete and cancel send their request and then close the dialog. Continue, pause and resume
    // keep it open, so the polled status change shows in place.
    TaskInfoDialog(
        uiState = uiState,
        onDismiss = onDismiss,
        onToResult = onToResult,
        onContinue = {
            fileState.continueTask(latestTask)
        },
        onDelete = {
            taskState.requestDeleteTasks(listOf(latestTask.key))
            onDismiss()
        },
        onCancelTask = {
            taskState.requestCancel(latestTask)
            onDismiss()
        },
        onPauseTask = {
            taskState.requestPause(latestTask)
        },
        onResumeTask = {
            taskState.requestResume(latestTask)
        }
    )
}

/**
 * Returns the newest copy of the task with the same key, held in state so that every poll triggers
 * recomposition of the caller.
 */
@Composable
private fun rememberRefreshingTask(task: Task, taskState: TaskState, onTaskMissing: () -> Unit): Task {
    // Keyed on task.key, so a different key resets the state to the passed snapshot rather than
    // keeping a stale task.
    val latestTask = remember(task.key) { mutableStateOf(task) }
    // The polling effect is keyed only on the key and is not restarted when a new lambda arrives;
    // this lets it call the newest onTaskMissing.
    val currentOnTaskMissing by rememberUpdatedState(onTaskMissing)

    // A new snapshot with the same key is adopted at once, without waiting for the next poll.
    LaunchedEffect(task) {
        latestTask.value = task
    }

    // Polls at once and then every 500 ms. When the key is no longer in taskState.tasks, it calls
    // onTaskMissing a single time and ends the loop. The loop is cancelled when the key changes or
    // the dialog leaves composition.
    LaunchedEffect(task.key) {
        while (true) {
            val refreshedTask = taskState.tasks.firstOrNull { it.key == task.key }
            if (refreshedTask == null) {
                currentOnTaskMissing()
                return@LaunchedEffect
            }
            latestTask.value = refreshedTask
            delay(500.milliseconds)
        }
    }

    // Reading value during composition subscribes the caller, so each assignment above recomposes
    // it.
    return latestTask.value
}

private fun StatusEnum.isTaskDialogActiveStatus(): Boolean {
    return this == StatusEnum.LOADING || this == StatusEnum.PAUSE
}

private fun StatusEnum.isTaskDialogSuccessfulStatus(): Boolean {
    return this == StatusEnum.SUCCESS
}

/**
 * 任务信息弹窗组件
 *
 * 根据 [uiState] 渲染任务详情、失败摘要和状态操作按钮。进行中和暂停中的任务
 * 会额外展示速度、预计剩余时间和并行数。
 *
 * @param uiState 最新任务、动作可用性和失败摘要
 * @param onDismiss 关闭弹窗的回调
 * @param onToResult 查看结果的回调
 * @param onContinue 继续处理失败任务的回调
 * @param onDelete 删除失败任务的回调
 * @param onCancelTask 取消活动任务的回调
 * @param onPauseTask 暂停活动任务的回调
 * @param onResumeTask 恢复暂停任务的回调
 */
@Composable
fun TaskInfoDialog(
    uiState: TaskInfoDialogUiState,
    onDismiss: () -> Unit,
    onToResult: () -> Unit,
    onContinue: () -> Unit,
    onDelete: () -> Unit,
    onCancelTask: () -> Unit,
    onPauseTask: () -> Unit,
    onResumeTask: () -> Unit
) {
    val latestTask = uiState.task
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss
            ) { Text(AppStrings.ui_done) }
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Repeats the FAILURE check even though the container already folds it into
                // canContinueTask, so direct callers passing other UiState values still see
                // continue only for failed tasks.
                if (latestTask.status == StatusEnum.FAILURE && uiState.canContinueTask) {
                    TextButton(
                        onClick = onContinue
                    ) { Text(AppStrings.ui_continue_processing) }
                }
                // Independent of status. Example: a LOADING task with 3 failures shows view
                // result, cancel and pause.
                if (uiState.failureCount > 0) {
                    TextButton(
                        onClick = onToResult
                    ) { Text(AppStrings.ui_view_result) }
                }
                when (latestTask.status) {
                    // Finished tasks add nothing here, leaving Done and, when failures exist, view
                    // result.
                    StatusEnum.SUCCESS -> {
                    }
                    StatusEnum.FAILURE -> {
                        TextButton(
                            onClick = onDelete
                        ) { Text(AppStrings.ui_delete) }
                    }
                    StatusEnum.LOADING -> {
                        TextButton(
                            onClick = onCancelTask
                        ) { Text(AppStrings.ui_cancel) }
                        TextButton(
                            onClick = onPauseTask
                        ) { Text(AppStrings.ui_pause) }
                    }
                    StatusEnum.PAUSE -> {
                        TextButton(
                            onClick = onCancelTask
                        ) { Text(AppStrings.ui_cancel) }
                        TextButton(
                            onClick = onResumeTask
                        ) { Text(AppStrings.ui_resume) }
                    }
                }
            }
        },
        title = {
            latestTask.ToTitle(MaterialTheme.typography.titleLarge)
        },
        text = {
            FileOperation(uiState = uiState)
        }
    )
}

@Composable
private fun FileOperation(uiState: TaskInfoDialogUiState) {
    val task = uiState.task
    val scrollState = rememberScrollState()
    val failureScrollState = rememberScrollState()
    // One scroll state is shared by the output and summary boxes below; the failure box has its own.
    // Keeping the shared one at the bottom makes the newest appended output visible, and the loop
    // restarts only when the task key changes.
    LaunchedEffect(task.key) {
        // 每 500 毫秒将滚动位置保持在内容底部。
        while (true) {
            delay(500.milliseconds)
            // Skips the scroll when already at the bottom; otherwise it passes maxValue to
            // scrollToAfterFrame.
            if (scrollState.value != scrollState.maxValue) {
                scrollToAfterFrame(scrollState, scrollState.maxValue)
            }
        }
    }
    val cur = task.currentProgressCur()
    val max = task.currentProgressMax()
    // Example: cur 3 and max 4 give 0.75; cur 5 and max 4 clamp to 1; max 0 gives 0 to avoid
    // dividing by zero.
    val progress = if (max > 0) (cur.toFloat() / max).coerceIn(0f, 1f) else 0f
    val transientMessage = task.transientResultMessage()
    val transientPath = task.transientResultPath().orEmpty()
    val failureCount = uiState.failureCount
    val failureSummary = uiState.failureSummary
    val queueResults = uiState.queueResults
    // Keyed on task.result; only the first entry is normalized through resultMessage, so the
    // summary box shows at most one line.
    val summaryResults = remember(task.result) {
        task.result.entries.take(1).map { (path, rawMessage) ->
            normalizeTaskResultDisplay(path, task.resultMessage(path, rawMessage))
        }
    }
    val showRuntimeMetrics = task.status == StatusEnum.LOADING || task.status == StatusEnum.PAUSE
    // Example: a FAILURE task with a non-blank transient message has no queue results and no
    // runtime metrics, so the message is shown. An active task with a queued result hides it,
    // since that box takes its place.
    val showTransientMessage = transientMessage.isNullOrBlank().not() &&
        (queueResults.isEmpty() || !showRuntimeMetrics)

    Column() {
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .height(10.dp),
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(AppStrings.ui_arg0_total.format(max.toString()))
            Spacer(modifier = Modifier.width(8.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(ProgressIndicatorDefaults.linearColor)
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(AppStrings.ui_arg0_complete.format(cur.toString()))
            }
            Spacer(modifier = Modifier.width(8.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(ProgressIndicatorDefaults.linearTrackColor)
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Clamped so that a count past the total shows 0; cur 12 and max 10 give 0, not
                // -2.
                Text(AppStrings.ui_arg0_remaining.format((max - cur).coerceAtLeast(0).toString()))
            }
        }
        if (showRuntimeMetrics) {
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Null metric texts show as "--", which keeps the row's layout stable before any
                // metrics exist.
                Text(AppStrings.ui_speed_arg0.format(task.runtimeMetricSpeedText() ?: "--"))
                Spacer(modifier = Modifier.width(8.dp))
                Text(AppStrings.ui_estimated_remaining_arg0.format(task.runtimeMetricRemainingText() ?: "--"))
                Spacer(modifier = Modifier.width(8.dp))
                Text(AppStrings.ui_parallel_arg0.format(task.activeParallelCount().toString()))
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Queue results take precedence, so at most one of these two boxes is drawn.
        if (queueResults.isNotEmpty()) {
            SelectionContainer {
                Box(
                    modifier = Modifier
                        .heightIn(max = 200.dp)
                        .verticalScroll(scrollState),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = queueResults.joinToString("\n") { (path, rawMessage) ->
                            formatTaskResultDisplay(path, rawMessage)
                        }
                    )
                }
            }
        } else if (showTransientMessage) {
            SelectionContainer {
                Box(
                    modifier = Modifier
                        .heightIn(max = 200.dp)
                        .verticalScroll(scrollState),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = when {
                            // The path is prefixed only when present; otherwise the message stands
                            // alone, with null shown as empty text.
                            transientPath.isNotEmpty() -> "$transientPath: $transientMessage"
                            else -> transientMessage.orEmpty()
                        }
                    )
                }
            }
        }
        if (failureCount > 0) {
            Spacer(modifier = Modifier.height(12.dp))
            // Drawn only when a summary exists, even though failureCount is positive. It uses
            // failureScrollState, so the bottom-pinning loop never moves it.
            failureSummary?.let { (path, rawMessage) ->
                SelectionContainer {
                    Box(
                        modifier = Modifier
                            .heightIn(max = 200.dp)
                            .verticalScroll(failureScrollState),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(formatTaskResultDisplay(path, rawMessage))
                    }
                }
            }
            // Only one failure is shown in full; with two or more, this hint points to the result
            // view for the rest.
            if (failureCount > 1) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = AppStrings.ui_other_failure_details_please_click_view_results
                )
            }
        }
        // Hidden whenever failures exist, so the failure box and this summary never appear
        // together. It may still appear beside the queue or transient box.
        if (failureCount == 0 && summaryResults.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            SelectionContainer() {
                Box(
                    modifier = Modifier
                        .heightIn(max = 200.dp)
                        .verticalScroll(scrollState),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = summaryResults.joinToString("\n") { (path, rawMessage) ->
                            formatTaskResultDisplay(path, rawMessage)
                        }
                    )
                }
            }
        }
    }
}
