/*
 * Renders one task grid cell by reading per-task recovery and failure data, then handing a click
 * handler and action callbacks to TaskListItem. While selection mode is on, a click toggles the
 * task's key in the shared selected-key set; otherwise it records the task as the checked one.
 * Pause, resume and delete requests go through TaskState, while continue goes through FileState.
 */
package com.teldalor.ui.screen.task

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState

/**
 * One cell of the task grid.
 */
@Composable
internal fun TaskItem(
    task: Task,
    taskFailureInputByKey: Map<Long, TaskFailureCountInput>,
    taskState: TaskState,
    fileState: FileState,
    taskRecoverySnapshot: TaskRecoverySnapshot,
    failureCountsByTaskKey: Map<TaskFailureCountInput, Int>,
    isSelectionMode: MutableState<Boolean>,
    selectedTasks: MutableState<Set<Long>>,
    checkedTask: MutableState<Task?>,
) {
            val failureCountInputByTaskKey = taskFailureInputByKey
            val loadedFailureCounts = failureCountsByTaskKey
            val selectionMode = isSelectionMode
            // A task key missing from the recovery snapshot counts as not continuable.
            val canContinueTask =
                taskRecoverySnapshot.canContinueByKey[task.key] ?: false
            // getValue throws if the key has no failure input, so the map must contain every
            // displayed task's key.
            val failureCountInput = failureCountInputByTaskKey.getValue(task.key)
            // A positive summary count wins; otherwise use the separately loaded count.
            val failedResultCount =
                failureCountInput.summaryCount.takeIf { it > 0 }
                    ?: loadedFailureCounts[failureCountInput]
                    ?: 0
            TaskListItem(
                task = task,
                canContinueTask = canContinueTask,
                failedResultCount = failedResultCount,
                onTaskClick = {
                    if (selectionMode.value) {
                        // Toggles membership by removing a selected key or adding an unselected
                        // one, and assigns a new set so state observers see the change.
                        selectedTasks.value =
                            if (selectedTasks.value.contains(it.key)) {
                                selectedTasks.value - it.key
                            } else {
                                selectedTasks.value + it.key
                            }
                    } else {
                        // Outside selection mode, the click marks this task as checked instead of
                        // changing the selection.
                        checkedTask.value = it
                    }
                },
                selected = selectedTasks.value.contains(task.key),
                selectionMode = selectionMode.value,
                onPause = { taskState.requestPause(it) },
                onResume = { taskState.requestResume(it) },
                onContinue = { fileState.continueTask(it) },
                onDelete = { taskState.requestDeleteTasks(listOf(it.key)) },
                modifier = Modifier.padding(4.dp),
            )
        }
