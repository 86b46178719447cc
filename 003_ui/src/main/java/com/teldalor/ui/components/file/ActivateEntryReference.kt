/*
 * Wraps the activation of a file selector entry as a function object of type
 * (FileSelectorEntryUiModel) -> Unit. The constructor captures the directory references, the
 * selection mode, the filters, the constraints and the shared Compose state holders once. Each
 * invoke call then passes all of them, plus the entry it receives, to activateEntry.
 */
package com.teldalor.ui.components.file

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.teldalor.data.file.FileFilterType
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskBase

/**
 * Reference for activating a browser entry.
 */
internal class ActivateEntryReference(
    private val directoryReferences: Map<String, FileSimpleInfo>,
    private val isSingleSelection: Boolean,
    private val checkedFiles: SnapshotStateList<FileSimpleInfo>,
    private val selectionRejectionMessage: MutableState<String?>,
    private val deskType: DiskBase?,
    private val selectionFilterTypes: List<FileFilterType>,
    private val selectionConstraints: FileSelectorConstraints,
    private val currentOnFilesSelected: State<((List<FileSimpleInfo>) -> Unit)?>,
    private val path: MutableState<String?>
) : (FileSelectorEntryUiModel) -> Unit {
    /**
     * Keeps no state of its own beyond the constructor values, so each call works with whatever
     * the shared holders contain at that moment.
     */
    override fun invoke(entry: FileSelectorEntryUiModel) {
        // currentOnFilesSelected and path are passed as holders, not as their current values, so
        // activateEntry can read the latest callback and path.
        activateEntry(
            directoryReferences = directoryReferences,
            isSingleSelection = isSingleSelection,
            checkedFiles = checkedFiles,
            selectionRejectionMessage = selectionRejectionMessage,
            deskType = deskType,
            selectionFilterTypes = selectionFilterTypes,
            selectionConstraints = selectionConstraints,
            currentOnFilesSelected = currentOnFilesSelected,
            path = path,
            entry = entry
        )
    }
}
