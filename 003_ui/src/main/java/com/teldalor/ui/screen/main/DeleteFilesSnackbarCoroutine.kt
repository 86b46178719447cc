/*
 * Asks the user to confirm deletion through a snackbar. Only if its action is pressed does it
 * queue one delete task per selected file and then clear the selection. Dismissing the snackbar,
 * including by timeout, leaves both the files and the selection untouched.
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

private suspend fun deleteFilesSnackbarCoroutine(snackbarHostState: SnackbarHostState,
                                         filesToDelete: List<FileSimpleInfo>,
                                         fileState: FileState,
                                         homeState: HomeState) {
    when (snackbarHostState.showLatestSnackbar(
        AppStrings.ui_you_sure_you_want_delete_selected_files_folders, AppStrings.ui_delete, true, SnackbarDuration.Short)) {
        SnackbarResult.Dismissed -> {}
        SnackbarResult.ActionPerformed -> {
            filesToDelete.forEach {
                // Each task starts as LOADING and copies path, protocol and protocolId from its
                // own file, so a mixed selection yields separate per-file tasks.
                fileState.deleteFile(Task(
                    type = TaskType.Delete,
                    status = StatusEnum.LOADING,
                    params = mapOf("path" to it.path, ),
                    protocol = it.protocol,
                    protocolId = it.protocolId,
                ),
                    it)
            }
            // This runs only on the confirmed branch, after every delete has been queued.
            homeState.clearCheckedFiles()
        }
    }
}
