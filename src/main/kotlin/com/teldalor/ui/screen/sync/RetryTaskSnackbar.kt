/*
 * Shows the snackbar after a confirmed retry request, with a fixed whole-task message when
 * fullRetry is set and otherwise a message built from the task name.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

/**
 * 显示重做请求提示，整任务重做时使用专用文案。
 */
internal class RetryTaskSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val fullRetry: Boolean,
    private val task: SyncTask,
) : suspend () -> Unit {
    override suspend fun invoke() {
        snackbarHostState.showLatestSnackbar(
            message = if (fullRetry) {
                AppStrings.sync_retry_whole_task
            } else {
                // Only this branch uses the task, which is passed to format for the
                // accepted-request text.
                AppStrings.sync_request_accepted.format(task.name)
            },
        )
    }
}
