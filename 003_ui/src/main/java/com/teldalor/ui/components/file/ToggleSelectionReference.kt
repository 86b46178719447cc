/*
 * Wraps selection toggling for a file selector entry as a function object of type
 * (FileSelectorEntryUiModel) -> Unit. The constructor captures the selection mode, the
 * checked-file list, the rejection-message holder, the filters, the constraints and the callback
 * holder once. Each invoke call forwards them, plus the entry it receives, to toggleSelection.
 */
package com.teldalor.ui.components.file

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.teldalor.data.file.FileFilterType
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskBase

/**
 * Reference for toggling selection of a browser entry.
 */
internal class ToggleSelectionReference(
    private val isSingleSelection: Boolean,
    private val checkedFiles: SnapshotStateList<FileSimpleInfo>,
    private val selectionRejectionMessage: MutableState<String?>,
    private val directoryReferences: Map<String, FileSimpleInfo>,
    private val deskType: DiskBase?,
    private val selectionFilterTypes: List<FileFilterType>,
    private val selectionConstraints: FileSelectorConstraints,
    private val currentOnFilesSelected: State<((List<FileSimpleInfo>) -> Unit)?>,
    private val path: MutableState<String?>
) : (FileSelectorEntryUiModel) -> Unit {
    /**
     * The class does not override equals, so two instances built from the same values compare
     * unequal.
     */
    override fun invoke(entry: FileSelectorEntryUiModel) {
        // Named arguments keep the mapping right even though the constructor lists these values in
        // its own order.
        toggleSelection(
            isSingleSelection = isSingleSelection,
            checkedFiles = checkedFiles,
            selectionRejectionMessage = selectionRejectionMessage,
            directoryReferences = directoryReferences,
            deskType = deskType,
            selectionFilterTypes = selectionFilterTypes,
            selectionConstraints = selectionConstraints,
            currentOnFilesSelected = currentOnFilesSelected,
            path = path,
            entry = entry
        )
    }
}
