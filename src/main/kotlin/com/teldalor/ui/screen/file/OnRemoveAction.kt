/*
 * Delete handler that asks for confirmation through a short snackbar showing the item name, a
 * delete action and a dismiss button. Only when the action is tapped are the checked files cleared
 * and a delete task for the item's path handed to the file state. Dismissing the snackbar does
 * nothing.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.teldalor.data.StatusEnum
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import strings.AppStrings

internal class OnRemoveAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val item: FileSimpleInfo,
    private val homeState: HomeState,
    private val fileState: FileState,
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.Default) {
            // The coroutine suspends here until the snackbar yields a result, and the when covers
            // both SnackbarResult values.
            when (
                snackbarHostState.showLatestSnackbar(
                    message = item.name,
                    actionLabel = AppStrings.ui_delete,
                    withDismissAction = true,
                    duration = SnackbarDuration.Short,
                )
            ) {
                SnackbarResult.Dismissed -> Unit
                SnackbarResult.ActionPerformed -> {
                    homeState.clearCheckedFiles()
                    // The task starts in LOADING status and carries the path under the "path" key,
                    // together with the item's protocol and protocolId. The item itself is passed
                    // alongside the task.
                    fileState.deleteFile(
                        Task(
                            type = TaskType.Delete,
                            status = StatusEnum.LOADING,
                            params = mapOf("path" to item.path),
                            protocol = item.protocol,
                            protocolId = item.protocolId,
                        ),
                        item,
                    )
                }
            }
        }
    }
}
