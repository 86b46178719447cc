/*
 * Adapts toggleSelection to a one-argument callback: the selection mode, checked list, rejection
 * message, filter types, constraints, result callback and path state are fixed when the object is
 * built, and each call adds only the tapped entry.
 */
package com.teldalor.ui.components.file

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileFilterType
import com.teldalor.data.file.FileSimpleInfo

// Обработчик выбора записи: передаёт все состояния в toggleSelection() вместе с выбранной записью.
private class FileSelectorToggleSelection(
    private val isSingleSelection: Boolean,
    private val checkedFiles: SnapshotStateList<FileSimpleInfo>,
    private val selectionRejectionMessage: MutableState<String>,
    private val selectionFilterTypes: List<FileFilterType>,
    private val selectionConstraints: FileSelectorConstraints,
    private val currentOnFilesSelected: State<(List<FileSimpleInfo>) -> Unit>,
    private val pathState: MutableState<String>,
) : (FileSelectorEntryUiModel) -> Unit {
    /**
     * This holds no logic of its own, and because currentOnFilesSelected is a State, its current
     * value can be read when the call runs, not only when this object was built.
     */
    override fun invoke(entry: FileSelectorEntryUiModel) {
        toggleSelection(
            isSingleSelection = isSingleSelection,
            checkedFiles = checkedFiles,
            selectionRejectionMessage = selectionRejectionMessage,
            selectionFilterTypes = selectionFilterTypes,
            selectionConstraints = selectionConstraints,
            currentOnFilesSelected = currentOnFilesSelected,
            pathState = pathState,
            entry = entry,
        )
    }
}
