/*
 * Publishes one task's failure display results into a produceState value, loading them off the
 * main thread.
 */
package com.teldalor.ui.screen.task

import androidx.compose.runtime.ProduceStateScope
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<Pair<String, String>>?>.displayResultsSnapshot(
    taskState: TaskState,
    displayTask: Task
) {
    // The value changes only after the load returns, so until then it keeps its earlier content,
    // which may be null.
    value = withContext(Dispatchers.Default) {
        taskState.loadFailureDisplayResultsSnapshot(displayTask)
    }
}
