/*
 * Moves files waiting in fileShareState.incomingFiles into the share list. With an empty share
 * list they are added and all checked at once. Otherwise, when shouldShowFileShareMergeDialog
 * agrees, they are parked in pendingIncomingFiles and the merge dialog is raised. Any non-empty
 * batch is cleared at the end, so each batch is handled once.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileShareState

// 合并分享页面的入站文件，如果当前分享文件已存在且需要合并，则弹出合并对话框让用户选择处理方式；若当前分享列表为空则直接加入入站文件
internal fun mergeIncomingShareFiles(
    fileShareState: FileShareState,
    pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
    showFileMergeDialog: MutableState<Boolean>
) {
    val incomingFiles = fileShareState.incomingFiles
    if (incomingFiles.isEmpty()) return

    val eligibleIncomingFiles = incomingFiles
    // toList takes a snapshot before the share list is changed below.
    val currentFiles = fileShareState.files.toList()

    if (currentFiles.isEmpty()) {
        fileShareState.files.addAll(eligibleIncomingFiles)
        fileShareState.checkedFiles.clear()
        fileShareState.checkedFiles.addAll(eligibleIncomingFiles)
        pendingIncomingFiles.value = null
        showFileMergeDialog.value = false
    } else if (shouldShowFileShareMergeDialog(currentFiles, eligibleIncomingFiles)) {
        pendingIncomingFiles.value = eligibleIncomingFiles
        showFileMergeDialog.value = true
    }

    // A batch that needs no dialog and meets a non-empty list is cleared here without being added.
    fileShareState.clearIncomingFiles()
}
