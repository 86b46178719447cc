/*
 * Moves files queued in fileShareState.incomingFiles into the share list. If the list is empty,
 * the files are added and all of them become checked at once. Otherwise they are parked in
 * pendingIncomingFiles and the merge dialog opens when shouldShowFileShareMergeDialog says so. The
 * incoming queue is cleared in both cases.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileShareState

 private suspend fun mergeIncomingShareFiles(
    fileShareState: FileShareState,
    pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
    showFileMergeDialog: MutableState<Boolean>,
) {
    val incomingFiles = fileShareState.incomingFiles
    if (incomingFiles.isEmpty()) return

    // Taking a copy gives the emptiness check and the merge test one fixed snapshot of the list.
    val existingFiles = fileShareState.files.toList()
    when {
        existingFiles.isEmpty() -> {
            fileShareState.files.addAll(incomingFiles)
            // The checked set is replaced rather than extended, so only the newly added files end
            // up selected.
            fileShareState.checkedFiles.apply {
                clear()
                addAll(incomingFiles)
            }
            pendingIncomingFiles.value = null
            showFileMergeDialog.value = false
        }

        shouldShowFileShareMergeDialog(
            currentFiles = existingFiles,
            addFiles = incomingFiles,
        ) -> {
            pendingIncomingFiles.value = incomingFiles
            showFileMergeDialog.value = true
        }
    }

    fileShareState.clearIncomingFiles()
}
