/*
 * Refreshes the produced failure-count map for the inputs now in view. It prunes entries for
 * inputs that left the list and publishes that map. It then computes only the uncached inputs on
 * Dispatchers.Default and publishes the merged map.
 */
package com.teldalor.ui.screen.task

import androidx.compose.runtime.ProduceStateScope
import com.teldalor.ui.state.main.TaskState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Map<TaskFailureCountInput, Int>>.refreshFailureCounts(
    taskListSnapshot: TaskListSnapshot,
    failureCountInputs: List<TaskFailureCountInput>,
    taskState: TaskState,
) {
    val taskByKey = taskListSnapshot.tasksByKey
    val activeInputs = failureCountInputs.toSet()
    // Drop counts for inputs that are no longer shown, keep the rest cached.
    val retainedCounts = value.filterKeys { it in activeInputs }
    // The pruned map is published before the load, so removed inputs disappear even if the load is
    // cancelled.
    value = retainedCounts

    val missingInputs = failureCountInputs.filterNot { it in retainedCounts }
    val loadedCounts = withContext(Dispatchers.Default) {
        loadMissingFailureCounts(
            missingInputs = missingInputs,
            taskByKey = taskByKey,
            taskState = taskState,
        )
    }
    value = retainedCounts + loadedCounts
}
