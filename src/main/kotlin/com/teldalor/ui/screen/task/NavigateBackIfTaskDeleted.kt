package com.teldalor.ui.screen.task

import androidx.compose.runtime.MutableState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.TaskState

/**
 * Pops only when both hold, so a task that is simply missing before any deletion request never
 * closes the screen.
 */
internal suspend fun navigateBackIfTaskDeleted(
    taskState: TaskState,
    screen: TaskResultScreen,
    navigator: AppNavigator,
    deletionRequested: MutableState<Boolean>
) {
    // Leave the screen once a requested deletion has removed the task
    if (deletionRequested.value && taskState.getTask(screen.task.key) == null) {
        navigator.pop()
    }
}
