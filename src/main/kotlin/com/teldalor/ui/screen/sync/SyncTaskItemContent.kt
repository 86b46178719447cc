/*
 * Renders one cell of a lazy sync-task grid: invoke looks up the task at the given index and works
 * out whether the current device owns it, whether it is running, and its selection, attention and
 * waiting-condition state from SyncState, TaskState and the shared MutableStates. It passes all of
 * that to SyncTaskCard. Each card callback is an action object held with remember, so
 * recompositions reuse one instance until a listed key changes. The selection MutableStates are
 * shared with the caller and read during composition, so a change to them recomposes the items
 * that read them.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.teldalor.ui.components.model.StringMapUiState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncRunStatus
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.currentTaskAttention
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the list-wide dependencies once, so the grid can call the same instance for every index
 * instead of threading a dozen parameters through each item lambda.
 */
internal class SyncTaskItemContent(
    private val items: List<SyncTask>,
    private val syncState: SyncState,
    private val taskState: TaskState,
    private val deviceNameById: Map<String, String>,
    private val selectedTaskIds: MutableState<Set<Long>>,
    private val navigator: AppNavigator,
    private val scope: CoroutineScope,
    private val selectionMode: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val conditionConfirmation: MutableState<SyncConditionConfirmation?>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
                    val task = items[index]
                    val ownedByCurrentDevice = syncState.isTaskOwnedByCurrentDevice(task)
                    val runtimeStatisticsTaskId = task.id
                    // Running counts only for tasks this device owns. A task owned by another
                    // device whose lastStatus is Running gives false, so the runtime statistics
                    // below are sampled as not running.
                    val isRunning = ownedByCurrentDevice && task.lastStatus == SyncRunStatus.Running
                    // Keyed on syncState, task and taskState, so a new provider is built only when
                    // one of them no longer equals its value from the previous composition.
                    val runtimeAction = remember(syncState, task, taskState) {
                        SyncRuntimeStatisticsProvider(
                            syncState = syncState,
                            task = task,
                            taskState = taskState
                        )
                    }
                    // Receives the task id, the running flag and the provider as its sample
                    // source, and yields the statistics shown on the card.
                    val runtimeStatistics = rememberSyncRuntimeStatistics(
                        taskId = runtimeStatisticsTaskId,
                        running = isRunning,
                        sample = runtimeAction
                    )
                    // Built without remember, so every recomposition wraps deviceNameById in a new
                    // StringMapUiState.
                    val deviceNameProvider = StringMapUiState(deviceNameById)
                    // Reading .value here subscribes this item to the shared selection states.
                    // Toggling selection mode or changing the selected ids recomposes it.
                    val isSelectionMode = selectionMode.value
                    // Selection is matched by task id, so one task counts as selected no matter
                    // which list position it occupies.
                    val isSelected = selectedTaskIds.value.contains(task.id)
                    val currentTaskAttention = syncState.currentTaskAttention(task.id)
                    // Null when SyncState has no waiting-condition entry for this task id, and the
                    // card receives that null unchanged.
                    val waitingRunConditions = syncState.waitingRunConditions[task.id]
                    // The toggle action gets the MutableState itself, not its current set, so it
                    // always works on the latest selection rather than a snapshot from this
                    // composition.
                    val toggleSelectionAction = remember(selectedTaskIds, task) {
                        ToggleTaskSelection(
                            task = task,
                            selectedTaskIds = selectedTaskIds
                        )
                    }
                    val openTaskAction = remember(navigator, task) {
                        OpenSyncRunDetail(
                            navigator = navigator,
                            task = task
                        )
                    }
                    val openHistoryAction = remember(navigator, task) {
                        OpenSyncRunDetailAgain(
                            navigator = navigator,
                            task = task
                        )
                    }
                    // The keys list only syncState, task, navigator and scope. snackbarHostState
                    // and conditionConfirmation are passed in but do not cause a rebuild.
                    val runTaskAction = remember(syncState, task, navigator, scope) {
                        RunSyncNowAction(
                            syncState = syncState,
                            task = task,
                            navigator = navigator,
                            scope = scope,
                            snackbarHostState = snackbarHostState,
                            conditionConfirmation = conditionConfirmation
                        )
                    }
                    // onStopTask is wired to a ToggleSyncEnabled instance built from the task,
                    // syncState, scope and snackbar host.
                    val stopTaskAction = remember(task, syncState, scope) {
                        ToggleSyncEnabled(
                            task = task,
                            syncState = syncState,
                            scope = scope,
                            snackbarHostState = snackbarHostState
                        )
                    }
                    val openSettingsAction = remember(navigator, task, syncState) {
                        OpenSyncEdit(
                            navigator = navigator,
                            task = task,
                            syncState = syncState
                        )
                    }
                    // onRetryTask receives a DuplicateTask instance, and onClearTaskErrors
                    // receives the DeleteTaskAction built next.
                    val retryTaskAction = remember(syncState, task, scope) {
                        DuplicateTask(
                            syncState = syncState,
                            task = task,
                            scope = scope,
                            snackbarHostState = snackbarHostState
                        )
                    }
                    val clearTaskErrorsAction = remember(scope, task, syncState) {
                        DeleteTaskAction(
                            scope = scope,
                            snackbarHostState = snackbarHostState,
                            task = task,
                            syncState = syncState
                        )
                    }
                    // onShowWaitingConditions receives a CancelTaskAction that holds only
                    // syncState and the task.
                    val showWaitingConditionsAction = remember(syncState, task) {
                        CancelTaskAction(
                            syncState = syncState,
                            task = task
                        )
                    }
                    val openConditionsAction = remember(navigator, task) {
                        OpenSyncRunPreview(
                            navigator = navigator,
                            task = task
                        )
                    }
                    val openLogsAction = remember(navigator, task) {
                        OpenSyncRunPreviewAlways(
                            navigator = navigator,
                            task = task
                        )
                    }
                    // The card gets plain values plus one action object per callback. Every piece
                    // of state it shows comes from the values worked out above.
                    SyncTaskCard(
                        task = task,
                        ownedByCurrentDevice = ownedByCurrentDevice,
                        deviceNameProvider = deviceNameProvider,
                        isSelectionMode = isSelectionMode,
                        isSelected = isSelected,
                        onToggleSelection = toggleSelectionAction,
                        onOpenTask = openTaskAction,
                        onOpenHistory = openHistoryAction,
                        onRunTask = runTaskAction,
                        onStopTask = stopTaskAction,
                        onOpenSettings = openSettingsAction,
                        onRetryTask = retryTaskAction,
                        onClearTaskErrors = clearTaskErrorsAction,
                        currentTaskAttention = currentTaskAttention,
                        waitingRunConditions = waitingRunConditions,
                        onShowWaitingConditions = showWaitingConditionsAction,
                        onOpenConditions = openConditionsAction,
                        onOpenLogs = openLogsAction,
                        runtimeStatistics = runtimeStatistics
                    )
    }
}
