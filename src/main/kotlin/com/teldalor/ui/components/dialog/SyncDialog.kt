/*
 * Lets the user pick a sync folder on a disk inside a full-size selector dialog. Local state holds
 * the browsed directory and at most one selected item, and the selector region's callbacks update
 * both. Confirming sends the selected item's path, or the browsed directory if nothing is
 * selected, then passes the item itself, possibly null.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.components.file.FileSelectorEntryRegion
import com.teldalor.ui.components.model.FileFilterTypeListUiState
import com.teldalor.ui.components.model.FileSelectionUiState
import com.teldalor.data.file.FileFilterType
import strings.AppStrings

@Composable
fun SyncPathSelectorDialog(
    title: String,
    deskType: DiskBase,
    selectedPath: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirmFile: (FileSimpleInfo?) -> Unit = {}
) {
    // A blank initial path falls back to the disk's root separator
    var currentPath by remember(selectedPath, deskType.pathSeparator) { mutableStateOf(selectedPath.ifBlank { deskType.pathSeparator }) }
    // Keyed the same way as currentPath, so a new selectedPath or separator clears the selection;
    // reopening with another path starts with nothing selected.
    var selectedItem by remember(selectedPath, deskType.pathSeparator) { mutableStateOf<FileSimpleInfo?>(null) }

    // Confirm stays enabled unless nothing is selected and the browsed path is blank.
    FullSizeFileSelectorDialog(
        onDismiss = onDismiss,
        title = { Text(text = title, style = MaterialTheme.typography.headlineSmall) },
        actions = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
        confirm = {
            TextButton(
                onClick = {
                    onConfirm((selectedItem?.path ?: currentPath))
                    onConfirmFile(selectedItem)
                },
                enabled = selectedItem != null || currentPath.isNotBlank()
            ) { Text(AppStrings.ui_confirm) }
        }
    ) {
        // Lists folders only. The selection goes back to the region as a one-element list marked
        // selected, and onSelectedChange keeps just the last reported item, so several picks
        // collapse to one.
        FileSelectorEntryRegion(
            deskType = deskType,
            defaultPath = currentPath,
            selected = FileSelectionUiState(listOfNotNull(selectedItem?.copy(isSelected = true))),
            onSelectedChange = { items ->
                selectedItem = items.lastOrNull()
            },
            onPathChange = { path -> currentPath = path },
            filter = FileFilterTypeListUiState(listOf(FileFilterType.Folder)),
            selectMode = true
        )
    }
}
