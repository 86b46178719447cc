/*
 * Renames the file held in fileInfoDelegate using the item string. On success it refreshes the
 * filter key and clears the home file info. On failure it shows the exception message in a short
 * snackbar.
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

internal class RenameFileAction(
    private val fileState: FileState,
    private val item: String,
    private val fileInfoDelegate: State<FileSimpleInfo?>,
    private val fileFilterState: FileFilterState,
    private val homeState: HomeState,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke() {
        // Precondition: the delegate must hold a value, since a null here throws
        // NullPointerException.
        val info = fileInfoDelegate.value!!
        fileState.rename(info, item).apply {
            if (isSuccess) {
                fileFilterState.updateFilerKey()
                homeState.updateFileInfo(null)
            }
            exceptionOrNull()?.let {
                // Falls back to the creation-failed string when the exception carries no message.
                snackbarHostState.showLatestSnackbar(
                    message = it.message ?: AppStrings.ui_creation_failed,
                    withDismissAction = true,
                    duration = SnackbarDuration.Short,
                )
            }
        }
    }
}
