/*
 * Builds a per-task can-continue map for the recoverable tasks. It publishes a partial snapshot at
 * once, then checks only the uncached tasks on the default dispatcher and publishes the full
 * result.
 */
package com.teldalor.ui.screen.task

import androidx.compose.runtime.ProduceStateScope
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<TaskRecoverySnapshot>.loadTaskRecoverySnapshot(
    recoverableTasks: List<Task>,
    taskState: TaskState
) {
    // If two tasks share a key, the later one wins.
    val currentTaskByKey = recoverableTasks.associateBy { it.key }
    // Reuse a cached result only while the task itself is unchanged.
    val retainedCanContinue = currentTaskByKey.mapNotNull { (taskKey, task) ->
        value.canContinueByKey[taskKey]
            ?.takeIf { value.taskByKey[taskKey] == task }
            ?.let { taskKey to it }
    }.toMap()
    // Publishing early drops answers for removed or changed tasks before loading.
    value = TaskRecoverySnapshot(
        taskByKey = currentTaskByKey,
        canContinueByKey = retainedCanContinue
    )
    val missingTasks = recoverableTasks.filterNot { it.key in retainedCanContinue }

    val loadedCanContinue = withContext(Dispatchers.Default) {
        loadMissingCanContinue(missingTasks, taskState)
    }
    value = TaskRecoverySnapshot(
        taskByKey = currentTaskByKey,
        canContinueByKey = retainedCanContinue + loadedCanContinue
    )
}
