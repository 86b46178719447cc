/*
 * Refreshes the produced recovery snapshot for the current recoverable tasks. A cached canContinue
 * result is kept only when the stored Task still equals the current one. The pruned snapshot is
 * published first, then the remaining tasks are computed on Dispatchers.Default and the merged
 * snapshot is published.
 */
package com.teldalor.ui.screen.task

import androidx.compose.runtime.ProduceStateScope
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<TaskRecoverySnapshot>.refreshRecoverySnapshot(
    recoverableTasks: List<Task>,
    taskState: TaskState,
) {
    // If two tasks share a key, associateBy keeps the last one in the list.
    val currentTaskByKey = recoverableTasks.associateBy { task -> task.key }
    // Reuse a cached result only while the task is unchanged since it was computed.
    val retainedCanContinue = currentTaskByKey
        .mapNotNull { (taskKey, task) ->
            value.canContinueByKey[taskKey]
                ?.takeIf { value.taskByKey[taskKey] == task }
                ?.let { canContinue -> taskKey to canContinue }
        }
        .toMap()
    // This interim snapshot exposes the current tasks at once, with results only for the retained
    // keys.
    value = TaskRecoverySnapshot(
        taskByKey = currentTaskByKey,
        canContinueByKey = retainedCanContinue,
    )

    val missingTasks = recoverableTasks.filter { task ->
        task.key !in retainedCanContinue
    }
    val loadedCanContinue = withContext(Dispatchers.Default) {
        loadMissingCanContinue(
            missingTasks = missingTasks,
            taskState = taskState,
        )
    }
    value = TaskRecoverySnapshot(
        taskByKey = currentTaskByKey,
        canContinueByKey = retainedCanContinue + loadedCanContinue,
    )
}
