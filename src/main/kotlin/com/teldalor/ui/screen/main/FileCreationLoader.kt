/*
 * Creates a folder or a file, chosen by type, with the given name at the path currently held by
 * the path state. On success it has FileState update its files and folders; on failure it shows a
 * short dismissible snackbar with the error message or a generic creation-failed text.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.teldalor.ui.components.dialog.FileType
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.FileState
import strings.AppStrings

internal class FileCreationLoader(
    private val type: FileType,
    private val fileState: FileState,
    private val name: String,
    private val path: State<String>,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke() {
        val result = when (type) {
            // path.value is read when invoked, not at construction.
            FileType.FOLDER -> fileState.createFolder(path.value, name)
            FileType.FILE -> fileState.createFile(path.value, name)
        }
        if (result.isSuccess) {
            fileState.updateFileAndFolder()
        }
        result.onFailure { error ->
            snackbarHostState.showLatestSnackbar(
                message = error.message ?: AppStrings.ui_creation_failed,
                withDismissAction = true,
                duration = SnackbarDuration.Short,
            )
        }
    }
}
