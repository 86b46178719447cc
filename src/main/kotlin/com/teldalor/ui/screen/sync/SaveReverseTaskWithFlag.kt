/*
 * Saves a pending sync task through the edit screen's save routine, with reverse-task confirmation
 * already granted.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

/**
 * Forwards each argument straight to screen.saveTask, using pending as the task; the two
 * MutableState holders are passed by reference, not copied, so saveTask sees the caller's live
 * state objects.
 */
suspend fun saveReverseTaskWithFlag(
    pending: SyncTask,
    syncState: SyncState,
    screen: SyncEditScreen,
    navigator: AppNavigator,
    snackbarHostState: SnackbarHostState,
    pendingReverseTaskState: MutableState<SyncTask?>,
    reverseTasksState: MutableState<List<SyncTask>>,
) {
    // Saves with confirmReverseTasks = true: the user chose to keep the reverse tasks.
    screen.saveTask(
        syncState = syncState,
        navigator = navigator,
        snackbarHostState = snackbarHostState,
        pendingReverseTask = pendingReverseTaskState,
        reverseTasks = reverseTasksState,
        task = pending,
        confirmReverseTasks = true,
    )
}
