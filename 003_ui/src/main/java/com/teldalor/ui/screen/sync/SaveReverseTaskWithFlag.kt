package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask

suspend fun saveReverseTaskWithFlag(
    pending: SyncTask,
    syncState: SyncState,
    screen: SyncEditScreen,
    navigator: AppNavigator,
    snackbarHostState: SnackbarHostState,
    pendingReverseTaskState: MutableState<SyncTask?>,
    reverseTasksState: MutableState<List<SyncTask>>,
) {
    // Same call as saveReverseTask except remainOnScreen = true, which overrides the default
    // saveTask uses when that argument is omitted.
    saveTask(
        syncState = syncState,
        screen = screen,
        navigator = navigator,
        snackbarHostState = snackbarHostState,
        pendingReverseTaskState = pendingReverseTaskState,
        reverseTasksState = reverseTasksState,
        pending = pending,
        remainOnScreen = true,
    )
}
