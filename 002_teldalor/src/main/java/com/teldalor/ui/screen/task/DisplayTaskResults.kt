/*
 * Loads the string pairs for one task on the default dispatcher and publishes them as the produced
 * state.
 */
package com.teldalor.ui.screen.task

import androidx.compose.runtime.ProduceStateScope
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ProduceStateScope<List<Pair<String, String>>>.displayTaskResults(
    taskState: TaskState,
    displayTask: Task
) {
    // The old value stays visible until loading finishes.
    value = withContext(Dispatchers.Default) {
        loadTaskResults(
            taskState = taskState,
            displayTask = displayTask
        )
    }
}
