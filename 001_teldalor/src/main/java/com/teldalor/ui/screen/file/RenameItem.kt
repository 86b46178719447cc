/*
 * Renames the file held in fileInfo to the name given in item, inside the folder read from path.
 * On success it refreshes the filter key and clears the home screen's file info. Any failure is
 * shown as a short snackbar that can be dismissed.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.FileFilterState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import strings.AppStrings

private suspend fun renameItem(
    fileState: FileState,
    item: String,
    path: State<String>,
    fileInfo: State<FileSimpleInfo?>,
    fileFilterState: FileFilterState,
    homeState: HomeState,
    snackbarHostState: SnackbarHostState,
) {
    val realPath: String = readPath(path = path)
    // This throws if fileInfo holds null, so it may only be called while a file info is set.
    val realFileInfo: FileSimpleInfo = fileInfo.readFileInfo()!!
    val currentName: String = realFileInfo.name
    val result: Result<Boolean> = fileState.rename(realPath, currentName, item)
    // Only the Result's success is checked, so a success carrying false still refreshes the filter
    // and clears the info.
    if (result.isSuccess) {
        fileFilterState.updateFilerKey()
        homeState.updateFileInfo(info = null)
    }
    // A failure with no message falls back to a fixed string.
    result.exceptionOrNull()?.let { error ->
        snackbarHostState.showLatestSnackbar(
            message = error.message ?: AppStrings.ui_creation_failed,
            withDismissAction = true,
            duration = SnackbarDuration.Short
        )
    }
}
