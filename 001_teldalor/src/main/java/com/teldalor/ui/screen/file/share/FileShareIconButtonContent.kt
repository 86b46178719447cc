/*
 * Builds the share icon button for one file item. The click handler is a FileShareItemClick built
 * from the file, the two file lists, the share state, the snackbar host and the type delegate.
 * Compose remembers that handler, so recomposition reuses the same instance until a remember key
 * changes.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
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

/**
 * Holds everything the click handler needs. The composable reads only these fields.
 */
internal class FileShareIconButtonContent(
    private val files: SnapshotStateList<FileSimpleInfo>,
    private val scope: CoroutineScope,
    private val checkedFiles: SnapshotStateList<FileSimpleInfo>,
    private val fileShareState: FileShareState,
    private val file: FileSimpleInfo,
    private val sheetSnackbarHostState: SnackbarHostState,
    private val selectFileTypeDelegate: MutableState<Int>,
) {
    @Composable
    /**
     * Icon button for a file item; the click handler is remembered per files, scope,
     * checked files, share state and file.
     */
    fun Content() {
        // Only files, scope, checkedFiles, fileShareState and file are remember keys. If just
        // sheetSnackbarHostState or selectFileTypeDelegate changes, the earlier handler is kept.
        IconButton(
            onClick = remember(
                files,
                scope,
                checkedFiles,
                fileShareState,
                file
            ) { FileShareItemClick(file, scope, files, sheetSnackbarHostState, checkedFiles, fileShareState, selectFileTypeDelegate) },
            content = {
                Icon(imageVector = Icons.Default.Share, contentDescription = null)
            })
    }
}
