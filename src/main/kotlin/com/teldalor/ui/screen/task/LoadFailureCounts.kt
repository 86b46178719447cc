/*
 * Keeps the cached counts for inputs that are still requested and publishes them at once. Then it
 * computes only the missing counts on the default dispatcher and merges them in.
 */
package com.teldalor.ui.screen.task

import androidx.compose.runtime.ProduceStateScope
import com.teldalor.ui.state.main.TaskState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Map<TaskFailureCountInput, Int>>.loadFailureCounts(
    taskListSnapshot: TaskListSnapshot,
    failureCountInputs: List<TaskFailureCountInput>,
    taskState: TaskState
) {
    val taskByKey = taskListSnapshot.tasksByKey
    val activeInputs = failureCountInputs.toSet()
    val retainedCounts = value.filterKeys { it in activeInputs }
    // Dropping unrequested keys first removes them before loading ends.
    value = retainedCounts
    val missingInputs = failureCountInputs.filterNot { it in retainedCounts }

    val loadedCounts = withContext(Dispatchers.Default) {
        loadMissingFailureCounts(
            missingInputs = missingInputs,
            taskByKey = taskByKey,
            taskState = taskState
        )
    }
    // If a key is in both maps, the loaded count wins.
    value = retainedCounts + loadedCounts
}
