/*
 * Asks the user to confirm deletion through a short snackbar with a Delete action and a dismiss
 * button. On confirmation it starts one delete task per file and then clears the home screen's
 * checked files.
 */
package com.teldalor.ui.screen.main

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

import strings.AppStrings

internal class HomeBottomBarDeleteJob(
    private val snackbarHostState: SnackbarHostState,
    private val filesToDelete: List<FileSimpleInfo>,
    private val fileState: FileState,
    private val homeState: HomeState,
) {
    suspend operator fun invoke() {
        when (
            snackbarHostState.showLatestSnackbar(
                message = AppStrings.ui_you_sure_you_want_delete_selected_files_folders,
                actionLabel = AppStrings.ui_delete,
                withDismissAction = true,
                duration = SnackbarDuration.Short,
            )
        ) {
            // Dismissing the snackbar, or letting it time out, leaves both the files and the
            // selection unchanged.
            SnackbarResult.Dismissed -> Unit
            SnackbarResult.ActionPerformed -> {
                // Each file gets its own Task in LOADING status whose only param is its path, so
                // three files give three deleteFile calls.
                filesToDelete.forEach { file ->
                    fileState.deleteFile(
                        task = Task(
                            type = TaskType.Delete,
                            status = StatusEnum.LOADING,
                            params = mapOf("path" to file.path),
                            protocol = file.protocol,
                            protocolId = file.protocolId,
                        ),
                        fileInfo = file,
                    )
                }
                // The selection is cleared only after every deleteFile call has returned.
                homeState.clearCheckedFiles()
            }
        }
    }
}
