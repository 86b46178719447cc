/*
 * Previews a pending sync run for one task and lets the user page through its planned rows, filter
 * them, refresh, cancel, reject or confirm. Content keeps all screen state in remembered Compose
 * holders and passes them to top-level helpers that load data and perform actions. The preview
 * load is keyed on the task id, the deletions flag and a refresh counter. The preview's token then
 * keys the row load, so rows restart whenever the token, filter or counter changes. Every action
 * callback first checks one shared busy flag before launching in the screen's coroutine scope.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.teldalor.ui.components.pagestate.PageAppendState
import com.teldalor.ui.components.pagestate.PageErrorState
import com.teldalor.ui.components.pagestate.resolvePageViewState
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.main.SyncPreviewAction
import com.teldalor.ui.state.main.SyncPreviewItem
import com.teldalor.ui.state.main.SyncRunPreview
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.unmetRunConditions
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

internal class SyncRunPreviewScreen(
    internal val taskId: Long,
    internal val pendingDeletionsOnly: Boolean = false,
) : AppScreenRoute {
    /**
     * Both constructor values go into the key, so previews of the same task that differ only in
     * the deletions flag stay distinct; task 7 with defaults gives "SyncRunPreview:7:false".
     */
    override val routeKey: String
        get() = "SyncRunPreview:${taskId}:$pendingDeletionsOnly"

    @Composable
    override fun Content() {
        val syncState = koinInject<SyncState>()
        val appNavigator = LocalAppNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // These holders survive recomposition only through remember, so they are reset if the
        // screen leaves composition.
        val previewState = remember { mutableStateOf<SyncRunPreview?>(null) }
        // This counter is a key of both load effects, so incrementing it restarts the preview load
        // and the row load together.
        val refreshVersionState = remember { mutableIntStateOf(0) }
        val loadingState = remember { mutableStateOf(true) }
        val errorState = remember { mutableStateOf<PageErrorState?>(null) }
        val actionInProgressState = remember { mutableStateOf(false) }
        val conditionConfirmationState = remember {
            mutableStateOf<SyncConditionConfirmation?>(null)
        }
        val actionErrorState = remember { mutableStateOf<String?>(null) }
        val actionFilterState = remember { mutableStateOf<SyncPreviewAction?>(null) }
        val conflictOnlyState = remember { mutableStateOf(false) }
        val itemsState = remember { mutableStateOf<List<SyncPreviewItem>>(emptyList()) }
        val itemsLoadingState = remember { mutableStateOf(true) }
        val itemsErrorState = remember { mutableStateOf<PageErrorState?>(null) }
        val appendState = remember { mutableStateOf<PageAppendState>(PageAppendState.Idle) }

        // This effect is keyed only on the injected state, so it is started once and stays active
        // while the screen remains composed.
        LaunchedEffect(syncState) {
            awaitPreviewDiscard(syncState = syncState, preview = previewState)
        }
        // A change of any key cancels the running load and starts a new one with the same holders.
        LaunchedEffect(taskId, pendingDeletionsOnly, refreshVersionState.intValue) {
            loadSyncPreview(
                syncState = syncState,
                screen = this@SyncRunPreviewScreen,
                loading = loadingState,
                error = errorState,
                actionError = actionErrorState,
                preview = previewState,
            )
        }

        val currentPreview = previewState.value
        val token = currentPreview?.token
        val activeActionFilter = actionFilterState.value
        val activeConflictOnly = conflictOnlyState.value
        // With no preview loaded this is 0, which makes the size check in loadMore fail, so no
        // page append can start.
        val totalItems = currentPreview?.let {
            it.filteredCount(
                action = activeActionFilter,
                conflictsOnly = activeConflictOnly,
            )
        } ?: 0

        // The token is null until a preview arrives, and the helper still runs with that null
        // token; changing the filter or conflict toggle restarts this load.
        LaunchedEffect(token, activeActionFilter, activeConflictOnly, refreshVersionState.intValue) {
            loadSyncRunPreviewRows(
                token = token,
                syncState = syncState,
                count = totalItems,
                rows = itemsState,
                rowsLoading = itemsLoadingState,
                rowsError = itemsErrorState,
                append = appendState,
                filter = actionFilterState,
                conflictsOnly = conflictOnlyState,
            )
        }

        val loadMore = remember(token, totalItems, scope, syncState) {
            {
                // Appending needs a token, no first-page load in progress, no append already in
                // flight, and fewer rows than the filtered total. For example, 50 rows of 120
                // gives offset 50.
                if (token != null &&
                    !itemsLoadingState.value &&
                    appendState.value !is PageAppendState.Loading &&
                    itemsState.value.size < totalItems
                ) {
                    // The filter values are captured at request time, and the live filter holders
                    // are also passed, so the helper receives both.
                    val requestedFilter = actionFilterState.value
                    val requestedConflictOnly = conflictOnlyState.value
                    val offset = itemsState.value.size
                    // Loading is set synchronously before the launch, so a second call made before
                    // the coroutine starts fails the guard instead of requesting the same offset
                    // twice.
                    appendState.value = PageAppendState.Loading
                    scope.launch {
                        loadMoreSyncPreview(
                            state = syncState,
                            token = token,
                            offset = offset,
                            requestedFilter = requestedFilter,
                            requestedConflicts = requestedConflictOnly,
                            count = totalItems,
                            previewState = previewState,
                            filterState = actionFilterState,
                            conflictsOnlyState = conflictOnlyState,
                            rowsState = itemsState,
                            appendState = appendState,
                        )
                    }
                }
            }
        }
        // The force flag is passed as ignore. The token is a key, so the closure always captures
        // the current preview's token, and calls are dropped while busy or before a token exists.
        val confirmRun = remember(token, scope, syncState, appNavigator, this@SyncRunPreviewScreen) {
            { force: Boolean ->
                if (!actionInProgressState.value && token != null) {
                    scope.launch {
                        confirmSyncRunPreview(
                            syncState = syncState,
                            token = token,
                            ignore = force,
                            busy = actionInProgressState,
                            actionError = actionErrorState,
                            navigator = appNavigator,
                            preview = previewState,
                        )
                    }
                }
            }
        }
        // Asks before running when some run conditions of the task are not met.
        conditionConfirmationState.value?.let { confirmation ->
            SyncConditionOverrideDialog(
                confirmation.conditions,
                remember(confirmation) {
                    {
                        // The dialog is cleared before the run starts, so it closes even when the
                        // run launches work that outlives it.
                        conditionConfirmationState.value = null
                        confirmation.run()
                    }
                },
                remember {
                    {
                        // Dismissing only clears the confirmation, so no run is started.
                        conditionConfirmationState.value = null
                    }
                },
            )
        }
        // Page state reflects only the preview load, while the row list gets its own state below
        // with an empty message when no rows are present.
        val viewState = resolvePageViewState(
            isLoading = loadingState.value,
            error = errorState.value,
        )
        val actionInProgress = actionInProgressState.value
        val items = itemsState.value
        val itemsViewState = resolvePageViewState(
            isLoading = itemsLoadingState.value,
            error = itemsErrorState.value,
            isEmpty = itemsState.value.isEmpty(),
            emptyMessage = AppStrings.sync_preview_empty_group,
        )
        val appendStateValue = appendState.value
        val actionFilter = actionFilterState.value
        val conflictOnly = conflictOnlyState.value
        val actionError = actionErrorState.value
        SyncRunPreviewPage(
            preview = currentPreview,
            pageState = viewState,
            busy = actionInProgress,
            rows = items,
            rowsState = itemsViewState,
            appendState = appendStateValue,
            filter = actionFilter,
            conflictsOnly = conflictOnly,
            actionError = actionError,
            onFilter = remember {
                { action, conflictsOnly ->
                    actionFilterState.value = action
                    // Updating these holders changes totalItems and the keys of the row effect,
                    // which reloads rows from the first page.
                    conflictOnlyState.value = conflictsOnly
                }
            },
            onLoadMore = loadMore,
            onRefresh = remember {
                {
                    // Refresh is ignored while an action is in progress.
                    if (!actionInProgressState.value) {
                        refreshVersionState.intValue += 1
                    }
                }
            },
            onCancel = remember(scope, syncState, appNavigator) {
                {
                    // Cancel is ignored while busy and passes the busy flag to the helper together
                    // with the preview holder and navigator.
                    if (!actionInProgressState.value) {
                        scope.launch {
                            closeSyncRunPreview(
                                navigator = appNavigator,
                                busy = actionInProgressState,
                                preview = previewState,
                                syncState = syncState,
                            )
                        }
                    }
                }
            },
            onConfirm = remember(syncState, this@SyncRunPreviewScreen, confirmRun) {
                {
                    // Run conditions are read when the button is tapped; an unknown task id gives
                    // an empty list, so the run starts without a prompt.
                    val missingConditions = syncState
                        .getTask(taskId)
                        ?.let { task -> syncState.unmetRunConditions(task) }
                        .orEmpty()
                    if (missingConditions.isEmpty()) {
                        confirmRun(false)
                    } else {
                        // Storing a confirmation shows the override dialog above, and accepting it
                        // calls confirmRun with force set to true.
                        conditionConfirmationState.value = SyncConditionConfirmation(
                            conditions = missingConditions,
                            run = { confirmRun(true) },
                        )
                    }
                }
            },
            onReject = remember(token, scope, syncState, this@SyncRunPreviewScreen, appNavigator) {
                {
                    // Like confirm, reject is dropped while busy or before a preview token exists,
                    // even though the token itself is not passed to the helper.
                    if (!actionInProgressState.value && token != null) {
                        scope.launch {
                            rejectSyncRunPendingDeletions(
                                syncState = syncState,
                                navigator = appNavigator,
                                busy = actionInProgressState,
                                actionError = actionErrorState,
                                preview = previewState,
                            )
                        }
                    }
                }
            },
        )
    }
}
