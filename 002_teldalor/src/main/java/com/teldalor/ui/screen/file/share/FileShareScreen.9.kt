/*
 * Builds the file rows of a lazy list for the share screen, each row tied to a shared list of
 * checked files and to a click handler chosen by the current share mode. In SHARE mode, clicking a
 * folder switches the selected file type, shows a loading status in the sheet's snackbar host and
 * asks the file state to open that folder, then reports its success or error text through the same
 * host. In every other mode a click sets a different file type and shows a warning. Each status
 * message is shown from a coroutine launched on the scope passed in.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FileShareScreen : AppScreenRoute {

    /**
     * Being an extension on LazyListScope, this can only run while a lazy list is being built; the
     * caller owns every piece of state it reads or changes.
     */
    private fun LazyListScope.addFileItems(
        files: SnapshotStateList<FileSimpleInfo>,
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        fileShareState: FileShareState,
        fileState: FileState,
        selectFileTypeDelegate: MutableState<FileType?>,
        scope: CoroutineScope,
        sheetSnackbarHostState: SnackbarHostState,
    ) {
        // Rows are keyed by fileKey, so Compose keeps each row's state with its file when the list
        // changes order; two files with the same key would clash.
        items(
            items = files,
            key = { fileKey(it) },
            itemContent = { file ->
                FileItem(
                    isChecked = checkedFiles.contains(file),
                    file = file,
                    onCheckChanged = { isChecked ->
                        if (isChecked) {
                            // Writing to the snapshot list makes rows recompose and re-read
                            // contains, so the check box follows the list.
                            checkedFiles.add(file)
                        } else {
                            // remove drops the first entry equal to the file, matched by the same
                            // equality that contains uses.
                            checkedFiles.remove(file)
                        }
                    },
                    onItemClick = {
                        when (fileShareState) {
                            FileShareState.SHARE -> {
                                // In SHARE mode a click on a non-folder does nothing here; such
                                // files change only through the check box.
                                if (file.isFolder) {
                                    selectFileTypeDelegate.value = FileType.SHARE_COPY
                                    // The message is launched rather than awaited, so opening the
                                    // folder starts without waiting for it.
                                    scope.launch {
                                        sheetSnackbarHostState.showStatus(
                                            message = "Determining your share size. Once all your files are chosen, you can create your share.",
                                            tone = ActionStatusTone.LOADING,
                                        )
                                    }
                                    // onComplete and onError each get a message string that is
                                    // shown unchanged, with its own tone.
                                    fileState.onOpenFolder(
                                        folder = file,
                                        onComplete = {
                                            scope.launch {
                                                sheetSnackbarHostState.showStatus(
                                                    message = it,
                                                    tone = ActionStatusTone.SUCCESS,
                                                )
                                            }
                                        },
                                        onError = {
                                            scope.launch {
                                                sheetSnackbarHostState.showStatus(
                                                    message = it,
                                                    tone = ActionStatusTone.ERROR,
                                                )
                                            }
                                        },
                                    )
                                }
                            }

                            else -> {
                                scope.launch {
                                    // Unlike the SHARE branch, the type is set inside the
                                    // coroutine, so it changes when the launched block runs, not
                                    // during the click itself.
                                    selectFileTypeDelegate.value = FileType.SECRET_OPEN
                                    sheetSnackbarHostState.showStatus(
                                        message = "Creating a secret from files or folders is not supported yet.",
                                        tone = ActionStatusTone.WARNING,
                                    )
                                }
                            }
                        }
                    },
                )
            },
        )
    }
}
