/*
 * Shows a task management screen that lists tasks from an injected TaskState, filters them by
 * status and lets the user select several tasks to pause, resume, continue or delete them
 * together. Task data is copied into a snapshot that is rebuilt whenever the revision changes,
 * then filtered for the grid. Two produceState loads run beside it, one filling in failure counts
 * and one deciding which failed tasks may continue. The selection is a set of task keys, kept
 * apart from the Task objects and turned back into current tasks through the snapshot's key map
 * before any bulk action runs. A checkedTask holder, passed to every TaskItem, drives an info
 * dialog drawn after the scaffold, and that dialog can push a result screen.
 */
package com.teldalor.ui.screen.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.StatusEnum
import com.teldalor.ui.components.dialog.TaskInfoDialogContainer
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.navigation.pushSafe
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.TaskType
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * A singleton route, so it keeps no per-visit fields. All screen state lives in remember calls
 * inside Content and is dropped when Content leaves composition.
 */
object TaskListScreen : AppScreenRoute {

    @Composable
    override fun Content() {
        // The navigator serves two purposes: the back icon pops it, and the info dialog pushes the
        // result screen onto it.
        val navigator = LocalAppNavigator.currentOrThrow

        // Both states come from Koin instead of parameters, and the same instances are passed down
        // unchanged to every TaskItem in the grid.
        val taskState = koinInject<TaskState>()
        val fileState = koinInject<FileState>()

        // checkedTask, isSelectionMode and selectedTasks are kept as MutableState holders rather
        // than delegated values, so TaskItem receives the holders themselves and not copies of
        // their values.
        val checkedTask = remember { mutableStateOf<Task?>(null) }
        // A null filter means no status filter and shows every task. The four segmented buttons
        // near the bottom are the only places that set it.
        val selectedFilter = remember { mutableStateOf<StatusEnum?>(null) }
        val isSelectionMode = remember { mutableStateOf(false) }
        // Selection is stored as task keys, not Task objects, so it stays meaningful across
        // snapshot rebuilds and is looked up through tasksByKey whenever tasks are needed.
        val selectedTasks = remember { mutableStateOf<Set<Long>>(emptySet()) }

        // The revision is read once here and serves only as the remember key for the snapshot
        // below.
        val taskRevision = taskState.revision

        // The snapshot is rebuilt only when the revision changes, so changes to taskState.tasks
        // show up here only if they also bump the revision.
        val taskSnapshot = remember(taskRevision) {
            buildTaskListSnapshot(taskState.tasks)
        }

        // tasks is the full, unfiltered list. The title, the All button and the selection-icon
        // check use it, while the grid and the select-all toggle use filteredTasks.
        val tasks = taskSnapshot.tasks

        // This is rebuilt on every composition. It is the restart key for produceState below, so
        // failure counts reload only when this list stops being equal to the previous one, for
        // example when a task's failure revision or local count changes.
        val taskFailureInputs = tasks.map { task ->
            TaskFailureCountInput(
                taskKey = task.key,
                summaryCount = task.failureCount(),
                failureRevision = taskState.getFailureRevision(task.key),
            )
        }

        // associateBy keeps the last input for a repeated key. With unique task keys, each task
        // maps to its own input, which is the same object used as a key in failureCountsByTaskKey.
        val taskFailureInputByKey = remember(taskFailureInputs) {
            taskFailureInputs.associateBy { it.taskKey }
        }

        // Counts are keyed by the whole input, not by the task key. A result loaded for an older
        // failure revision will not match the current input, so it is not shown for a newer state.
        // The map starts empty until the first load finishes.
        val failureCountsByTaskKey by produceState(
            initialValue = emptyMap<TaskFailureCountInput, Int>(),
            taskFailureInputs,
        ) {
            // produceState cancels this block and starts it again each time taskFailureInputs
            // changes. The snapshot passed in is the one captured when the block started.
            loadFailureCounts(
                taskListSnapshot = taskSnapshot,
                failureCountInputs = taskFailureInputs,
                taskState = taskState,
            )
        }

        // Failed downloads are left out, so the continue action and its lookup never cover
        // Download tasks.
        val recoverableTasks = remember(tasks) {
            // Keyed on tasks, which is the snapshot's list, so the filter is recomputed only when
            // the snapshot changes and not on every recomposition.
            tasks.filter { it.status == StatusEnum.FAILURE && it.type != TaskType.Download }
        }

        // Until the load finishes, the default snapshot is used, so no task can continue yet and
        // the continue button stays hidden.
        val taskRecoverySnapshot by produceState(TaskRecoverySnapshot(), recoverableTasks) {
            // This load runs again only when recoverableTasks changes. A task's status change that
            // does not alter that list does not trigger a fresh load.
            loadTaskRecoverySnapshot(
                recoverableTasks = recoverableTasks,
                taskState = taskState,
            )
        }

        // Example: with the filter set to PAUSE and tasks in LOADING, PAUSE and FAILURE, only the
        // PAUSE task is kept. With a null filter, the same list object as tasks is returned.
        val filteredTasks = remember(tasks, selectedFilter.value) {
            selectedFilter.value?.let { status ->
                tasks.filter { it.status == status }
            } ?: tasks
        }

        // This map serves two lookups: resolving the selected keys below, and nothing else on this
        // screen.
        val tasksByKey = taskSnapshot.tasksByKey

        // Keys whose task has left the snapshot are dropped here. The actions below only see tasks
        // that still exist, while selectedTasks may still hold the old keys.
        val selectedTaskItems = remember(tasksByKey, selectedTasks.value) {
            selectedTasks.value.mapNotNull { key -> tasksByKey[key] }
        }

        // Pause is offered only when at least one selected task is running and is not a download.
        // The click handler applies the same test to each task, so in a mixed selection it skips
        // the others.
        val canShowTaskPauseAction = remember(selectedTaskItems) {
            selectedTaskItems.any {
                it.status == StatusEnum.LOADING && it.type != TaskType.Download
            }
        }

        // Unlike pause, resume has no type check, so a paused download also enables this button.
        // The click handler applies the same status-only test.
        val canShowTaskResumeAction = remember(selectedTaskItems) {
            selectedTaskItems.any {
                it.status == StatusEnum.PAUSE
            }
        }

        val canContinueByKey = taskRecoverySnapshot.canContinueByKey

        // canContinueByKey is part of the key so the button appears once the recovery snapshot
        // loads, even if the selection has not changed.
        val canShowTaskContinueAction = remember(selectedTaskItems, canContinueByKey) {
            // A key missing from the map reads as null and is not equal to true. So only tasks the
            // recovery snapshot explicitly marks can show the continue button.
            selectedTaskItems.any {
                taskRecoverySnapshot.canContinueByKey[it.key] == true
            }
        }

        // This runs again only when the filtered count or the mode changes. A filter switch that
        // keeps the same count does not prune the selection.
        LaunchedEffect(filteredTasks.size, isSelectionMode.value) {
            // The holders themselves are passed, not their values, so this call can change the
            // mode and the selection directly.
            clearSelectionIfEmpty(
                filteredTasks = filteredTasks,
                selectionMode = isSelectionMode,
                selectedTasks = selectedTasks,
            )
        }

        // The scaffold has three slots. The bottom bar appears only in selection mode with at
        // least one selected key, and the content is the filter row stacked above the grid.
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            if (isSelectionMode.value) {
                                // In selection mode the title counts selected keys, which can
                                // include tasks hidden by the current filter.
                                AppStrings.ui_arg0_items_selected.format(selectedTasks.value.size.toString())
                            } else {
                                // With no tasks the plain title is used, so the count never reads
                                // zero.
                                if (tasks.isEmpty()) AppStrings.ui_task_management else AppStrings.ui_task_management_arg0.format(
                                    tasks.size.toString()
                                )
                            }
                        )
                    },
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                if (isSelectionMode.value) {
                                    // Leaving selection mode also empties the selection, so
                                    // reopening it starts with nothing selected.
                                    isSelectionMode.value = false
                                    selectedTasks.value = emptySet()
                                } else {
                                    // Outside selection mode, the same icon button leaves the
                                    // screen instead.
                                    navigator.pop()
                                }
                            },
                        ) {
                            // The icon follows the same mode test as the click handler, so a close
                            // icon always means leave selection mode and an arrow always means go
                            // back.
                            Icon(
                                imageVector = if (isSelectionMode.value) {
                                    Icons.Default.Close
                                } else {
                                    Icons.AutoMirrored.Filled.ArrowBack
                                },
                                contentDescription = null,
                            )
                        }
                    },
                    actions = {
                        if (!isSelectionMode.value && tasks.isNotEmpty()) {
                            // The button that enters selection mode is hidden when there are no
                            // tasks at all, but it still shows when the current filter matches
                            // none.
                            IconButton(
                                onClick = { isSelectionMode.value = true },
                            ) {
                                Icon(
                                    painter = selectionIcon(),
                                    contentDescription = null,
                                )
                            }
                        }

                        if (isSelectionMode.value) {
                            // The toggle compares sizes only. Example: with 2 filtered tasks and 2
                            // selected keys, a tap clears the selection. With 1 selected key, a
                            // tap selects both filtered keys and drops any selected key outside
                            // the filter.
                            TextButton(
                                onClick = {
                                    selectedTasks.value = if (selectedTasks.value.size == filteredTasks.size) {
                                        emptySet()
                                    } else {
                                        filteredTasks.map { it.key }.toSet()
                                    }
                                },
                            ) {
                                // The label uses the same size test as the click handler, so it
                                // always names what the next tap will do.
                                Text(
                                    if (selectedTasks.value.size == filteredTasks.size) {
                                        AppStrings.ui_deselect_all
                                    } else {
                                        AppStrings.ui_select_all
                                    }
                                )
                            }
                        }
                    },
                )
            },
            bottomBar = {
                if (isSelectionMode.value && selectedTasks.value.isNotEmpty()) {
                    // Each status action appears only when at least one selected task qualifies,
                    // but the delete button is always shown once the bar is visible.
                    Row(
                        modifier = Modifier.padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (canShowTaskPauseAction) {
                            FloatingActionButton(
                                onClick = {
                                    selectedTaskItems.forEach { task ->
                                        if (task.status == StatusEnum.LOADING && task.type != TaskType.Download) {
                                            taskState.requestPause(task)
                                        }
                                    }
                                },
                                containerColor = MaterialTheme.colorScheme.secondary,
                            ) {
                                Icon(
                                    painter = pauseFabIcon(),
                                    contentDescription = AppStrings.ui_pause,
                                )
                            }
                        }

                        // Resume acts on every selected task that is paused at click time. Tasks
                        // in any other status are skipped.
                        if (canShowTaskResumeAction) {
                            FloatingActionButton(
                                onClick = {
                                    selectedTaskItems.forEach { task ->
                                        if (task.status == StatusEnum.PAUSE) {
                                            taskState.requestResume(task)
                                        }
                                    }
                                },
                                containerColor = MaterialTheme.colorScheme.primary,
                            ) {
                                Icon(
                                    painter = resumeFabIcon(),
                                    contentDescription = AppStrings.ui_resume_task,
                                )
                            }
                        }

                        // On click, the FAILURE status is checked again and
                        // taskState.canContinueTask is asked directly, so the decision uses the
                        // answer at that moment instead of the loaded map. The continue request
                        // then goes through fileState, not taskState.
                        if (canShowTaskContinueAction) {
                            FloatingActionButton(
                                onClick = {
                                    selectedTaskItems.forEach { task ->
                                        if (task.status == StatusEnum.FAILURE && taskState.canContinueTask(task)) {
                                            fileState.continueTask(task)
                                        }
                                    }
                                },
                                containerColor = MaterialTheme.colorScheme.primary,
                            ) {
                                Icon(
                                    painter = continueFabIcon(),
                                    contentDescription = AppStrings.ui_continue_task,
                                )
                            }
                        }

                        // This only chooses the delete button's description. It reads as cancel
                        // when every selected task is still running or paused.
                        val isPending = selectedTaskItems.all {
                            it.status == StatusEnum.LOADING || it.status == StatusEnum.PAUSE
                        }

                        // Delete sends only the keys that still resolve to tasks, in one call. It
                        // then clears the selection and leaves selection mode, which also hides
                        // this bar.
                        FloatingActionButton(
                            onClick = {
                                taskState.requestDeleteTasks(selectedTaskItems.map { it.key })
                                selectedTasks.value = emptySet()
                                isSelectionMode.value = false
                            },
                            containerColor = MaterialTheme.colorScheme.error,
                        ) {
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = if (isPending) {
                                    AppStrings.ui_cancel_task
                                } else {
                                    AppStrings.ui_delete_task
                                },
                            )
                        }
                    }
                }
            },
            content = { paddingValues ->
                Column(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
                    // The All button only sets the filter to null. The other three buttons toggle,
                    // so tapping the active one returns to All.
                    SingleChoiceSegmentedButtonRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp),
                    ) {
                        // itemShape(index, count) needs the position and the total of four
                        // buttons. Adding or removing a filter means updating every index and
                        // count.
                        SegmentedButton(
                            selected = selectedFilter.value == null,
                            onClick = { selectedFilter.value = null },
                            shape = SegmentedButtonDefaults.itemShape(0, 4),
                        ) {
                            Text(AppStrings.ui_all_arg0.format(tasks.size.toString()))
                        }
                        SegmentedButton(
                            selected = selectedFilter.value == StatusEnum.LOADING,
                            onClick = {
                                selectedFilter.value = if (selectedFilter.value == StatusEnum.LOADING) {
                                    null
                                } else {
                                    StatusEnum.LOADING
                                }
                            },
                            shape = SegmentedButtonDefaults.itemShape(1, 4),
                        ) {
                            // The per-status counts come from the snapshot, not from
                            // filteredTasks, so they stay the same whichever filter is active.
                            Text(AppStrings.ui_executing_arg0.format(taskSnapshot.loadingCount.toString()))
                        }
                        SegmentedButton(
                            selected = selectedFilter.value == StatusEnum.PAUSE,
                            onClick = {
                                selectedFilter.value = if (selectedFilter.value == StatusEnum.PAUSE) {
                                    null
                                } else {
                                    StatusEnum.PAUSE
                                }
                            },
                            shape = SegmentedButtonDefaults.itemShape(2, 4),
                        ) {
                            Text(AppStrings.ui_pause_arg0.format(taskSnapshot.pauseCount.toString()))
                        }
                        SegmentedButton(
                            selected = selectedFilter.value == StatusEnum.FAILURE,
                            onClick = {
                                selectedFilter.value = if (selectedFilter.value == StatusEnum.FAILURE) {
                                    null
                                } else {
                                    StatusEnum.FAILURE
                                }
                            },
                            shape = SegmentedButtonDefaults.itemShape(3, 4),
                        ) {
                            Text(AppStrings.ui_failed_arg0.format(taskSnapshot.failureCount.toString()))
                        }
                    }

                    // GridList is told it is empty whenever the filter matches nothing, even if
                    // tasks itself is not empty.
                    GridList(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        isEmpty = filteredTasks.isEmpty(),
                    ) {
                        // Items are keyed by task key, so the lazy grid keeps each item's identity
                        // and its remembered state across snapshot rebuilds and filter changes.
                        items(
                            items = filteredTasks,
                            key = { task -> task.key },
                        ) { task ->
                            TaskItem(
                                task = task,
                                taskFailureInputByKey = taskFailureInputByKey,
                                taskState = taskState,
                                fileState = fileState,
                                taskRecoverySnapshot = taskRecoverySnapshot,
                                failureCountsByTaskKey = failureCountsByTaskKey,
                                isSelectionMode = isSelectionMode,
                                selectedTasks = selectedTasks,
                                checkedTask = checkedTask,
                            )
                        }
                    }
                }
            }
        )

        // The dialog is drawn after the scaffold whenever checkedTask holds a task, and dismissing
        // it clears the holder. onToResult reads checkedTask.value again rather than
        // checkedTaskValue, pushes the result screen, then clears the holder so the dialog closes.
        checkedTask.value?.let { checkedTaskValue ->
            TaskInfoDialogContainer(
                task = checkedTaskValue,
                onDismiss = { checkedTask.value = null },
                onToResult = {
                    navigator.pushSafe(TaskResultScreen(checkedTask.value!!))
                    checkedTask.value = null
                }
            )
        }
    }
}
