/*
 * Resolves a failure count for each missing input and checks for cancellation between inputs. A
 * positive summaryCount is used as is. Otherwise the task's failure-count snapshot is queried.
 */
package com.teldalor.ui.screen.task

import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun loadMissingFailureCounts(
    missingInputs: List<TaskFailureCountInput>,
    taskByKey: Map<Long, Task>,
    taskState: TaskState,
): Map<TaskFailureCountInput, Int> {
    return buildMap {
        for (input in missingInputs) {
            currentCoroutineContext().ensureActive()
            val count = if (input.summaryCount > 0) {
                input.summaryCount
            } else {
                val task = taskByKey[input.taskKey]
                // For example, summaryCount 0 with no task for taskKey yields 0, and a negative
                // summaryCount with no task is kept unchanged.
                if (task == null) {
                    input.summaryCount
                } else {
                    taskState.getFailureCountSnapshot(task)
                }
            }
            put(input, count)
        }
    }
}
