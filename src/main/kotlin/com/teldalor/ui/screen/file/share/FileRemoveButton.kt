/*
 * Renders a delete icon button that removes one given file by handing it to
 * FileShareScreen.requestFileRemoval. The file list, checked list, share state, snackbar host and
 * selected-type holder all come from the caller and are passed through unchanged. The click lambda
 * is remembered, so recompositions reuse it while its keys stay equal.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileShareState

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FileRemoveButton(
    files: SnapshotStateList<FileSimpleInfo>,
    scope: CoroutineScope,
    checkedFiles: SnapshotStateList<FileSimpleInfo>,
    fileShareState: FileShareState,
    file: FileSimpleInfo,
    sheetSnackbarHostState: SnackbarHostState,
    selectFileType: MutableState<Int>
) {
    val onClick = remember(files, scope, checkedFiles, fileShareState, file) {
        {
            // Wrapping the single file in listOf sends it down the same removal path that takes a
            // list of files.
            FileShareScreen.requestFileRemoval(
                scope,
                files,
                sheetSnackbarHostState,
                checkedFiles,
                fileShareState,
                selectFileType,
                listOf(file)
            )
        }
    }
    IconButton(onClick) { Icon(Icons.Default.Delete, null) }
}
