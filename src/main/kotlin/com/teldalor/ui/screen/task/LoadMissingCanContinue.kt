/*
 * Computes canContinueTask for each given task into a map keyed by task key, checking for
 * cancellation before every task so a cancelled refresh stops early.
 */
package com.teldalor.ui.screen.task

import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun loadMissingCanContinue(
    missingTasks: List<Task>,
    taskState: TaskState,
): Map<Long, Boolean> {
    return buildMap {
        for (task in missingTasks) {
            currentCoroutineContext().ensureActive()
            put(task.key, taskState.canContinueTask(task))
        }
    }
}
