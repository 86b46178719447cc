/*
 * Hands a pending reverse sync task, together with the edit screen, navigator, snackbar host and
 * both reverse-task state holders, to saveTask unchanged.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

suspend fun saveReverseTask(
    pending: SyncTask,
    syncState: SyncState,
    screen: SyncEditScreen,
    navigator: AppNavigator,
    snackbarHostState: SnackbarHostState,
    pendingReverseTaskState: MutableState<SyncTask?>,
    reverseTasksState: MutableState<List<SyncTask>>,
) {
    // Arguments go by name, so the order differing from this function's parameters has no effect;
    // any suspension or failure comes from saveTask.
    saveTask(
        syncState = syncState,
        screen = screen,
        navigator = navigator,
        snackbarHostState = snackbarHostState,
        pendingReverseTaskState = pendingReverseTaskState,
        reverseTasksState = reverseTasksState,
        pending = pending,
    )
}
