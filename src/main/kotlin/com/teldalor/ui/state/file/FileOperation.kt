package com.teldalor.ui.state.file

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileSimpleInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One item of a copy or move: [src] goes to [dest]. [conflict] is set when [dest] already exists;
 * [type] is what to do then (skip unless the user chooses otherwise).
 */
data class FileOperation(
    val src: FileSimpleInfo,
    val dest: FileSimpleInfo,
    val type: FileOperationType = FileOperationType.Jump,
    val conflict: Boolean = false,
) {
    fun isConflict(): Boolean = conflict

    fun withCopy(type: FileOperationType): FileOperation = copy(type = type)
}

/**
 * The items of a copy or move that waits for the user's answers on its clashes: [files] holds
 * every item (the dialog shows those in conflict and replaces an item when its answer changes);
 * the operation goes on when [isWarningOperationDialog] turns false, with nothing when [files]
 * was emptied (cancel).
 */
class FileOperationState {
    val files: SnapshotStateList<FileOperation> = mutableStateListOf()

    private val _isWarningOperationDialog = MutableStateFlow(false)
    val isWarningOperationDialog: StateFlow<Boolean> = _isWarningOperationDialog.asStateFlow()

    fun updateWarningOperationDialog(show: Boolean) {
        _isWarningOperationDialog.value = show
    }
}
