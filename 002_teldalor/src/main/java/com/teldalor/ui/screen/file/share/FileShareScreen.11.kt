package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.components.model.FileSelectionUiState
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.ShareListDropResourceRegistry

class FileShareScreen : AppScreenRoute {



    private fun confirmFileSelection(
        fileShareState: FileShareState,
        fileSelectorSelection: SnapshotStateList<FileSimpleInfo>,
        selectFileType: MutableState<Int>,
        showFileSelector: MutableState<Boolean>,
        selectionUiState: FileSelectionUiState,
    ) {
        val selectedFiles = selectionUiState.files
        if (selectedFiles.isNotEmpty()) {
            // Existing entries are matched by path alone. Duplicates inside the new selection
            // itself are not removed, so two picks with the same path are both appended.
            val existingPaths = fileShareState.files.map { it.path }.toHashSet()
            val filesToAppend = selectedFiles.filter { it.path !in existingPaths }
            if (filesToAppend.isNotEmpty()) {
                fileShareState.files.addAll(filesToAppend)
                // Newly added files start checked, and an entry already in checkedFiles is not
                // added twice.
                filesToAppend.forEach { selectedFile ->
                    if (selectedFile !in fileShareState.checkedFiles) {
                        fileShareState.checkedFiles.add(selectedFile)
                    }
                }
                // The selection type is recomputed only when the list actually grew.
                refreshSelectionState(fileShareState, selectFileType)
            }
        }
        // The picker is always cleared and hidden, even when nothing was selected or every pick
        // was already listed.
        fileSelectorSelection.clear()
        setFileSelectorVisible(showFileSelector, false)
    }

    private fun closeFileSelector(
        fileSelectorSelection: SnapshotStateList<FileSimpleInfo>,
        showFileSelector: MutableState<Boolean>,
    ) {
        setFileSelectorVisible(showFileSelector, false)
        fileSelectorSelection.clear()
    }

    private fun replaceWithIncomingFiles(
        fileShareState: FileShareState,
        pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
        showFileMergeDialog: MutableState<Boolean>,
    ) {
        // If nothing is pending, the current list is kept.
        readPendingIncomingFiles(pendingIncomingFiles)?.let { incomingFiles ->
            fileShareState.files.clear()
            fileShareState.files.addAll(incomingFiles)
        }
        // Checked files are cleared even when nothing was pending, so the share list may stay
        // unchanged while every checkbox is reset.
        fileShareState.checkedFiles.clear()
        writePendingIncomingFiles(pendingIncomingFiles, null)
        setFileMergeDialogVisible(showFileMergeDialog, false)
    }

    private fun appendIncomingFiles(
        fileShareState: FileShareState,
        pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
        showFileMergeDialog: MutableState<Boolean>,
    ) {
        val incomingFiles = readPendingIncomingFiles(pendingIncomingFiles).orEmpty()
        if (incomingFiles.isNotEmpty()) {
            // Here entries are matched by whole FileSimpleInfo equality rather than by path.
            val existingFiles = fileShareState.files.toHashSet()
            val filesToAppend = incomingFiles.filter {
                it !in existingFiles
            }
            if (filesToAppend.isNotEmpty()) {
                fileShareState.files.addAll(filesToAppend)
            }
        }
        writePendingIncomingFiles(pendingIncomingFiles, null)
        setFileMergeDialogVisible(showFileMergeDialog, false)
    }

    private fun dismissFileMergeDialog(
        fileShareState: FileShareState,
        pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
        showFileMergeDialog: MutableState<Boolean>,
    ) {
        writePendingIncomingFiles(pendingIncomingFiles, null)
        setFileMergeDialogVisible(showFileMergeDialog, false)
        // 只保留当前待分享列表仍引用的路径。
        ShareListDropResourceRegistry.retainReferencedPaths(
            fileShareState.files.map { it.path }
        )
    }
}
