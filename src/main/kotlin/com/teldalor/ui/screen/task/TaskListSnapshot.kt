package com.teldalor.ui.screen.task

import com.teldalor.data.StatusEnum
import com.teldalor.ui.state.main.Task

/**
 * The task list as one revision of the task state saw it, with its tasks by key and the counts of
 * the filter buttons.
 */
data class TaskListSnapshot(
    val tasks: List<Task>,
    val tasksByKey: Map<Long, Task>,
    val loadingCount: Int,
    val pauseCount: Int,
    val failureCount: Int,
)

fun buildTaskListSnapshot(tasks: List<Task>): TaskListSnapshot = TaskListSnapshot(
    tasks = tasks,
    tasksByKey = tasks.associateBy { it.key },
    loadingCount = tasks.count { it.status == StatusEnum.LOADING },
    pauseCount = tasks.count { it.status == StatusEnum.PAUSE },
    failureCount = tasks.count { it.status == StatusEnum.FAILURE },
)

/**
 * Whether each failed task can be continued, with the task each answer was worked out for.
 */
data class TaskRecoverySnapshot(
    val taskByKey: Map<Long, Task> = emptyMap(),
    val canContinueByKey: Map<Long, Boolean> = emptyMap(),
)
