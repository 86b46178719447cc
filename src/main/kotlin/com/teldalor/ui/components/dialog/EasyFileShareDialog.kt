/*
 * Shows a full-size dialog for choosing local files and folders, opened at openPath. The working
 * selection lives in local state seeded from initialSelectionUiState. The selector region writes
 * into it, and OK wraps the current list in a new FileSelectionUiState for onConfirm. Reset only
 * calls onClear, and Cancel dismisses without reporting a selection.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.teldalor.ui.components.file.FileSelectorEntryRegion
import com.teldalor.ui.components.model.FileSelectionUiState
import com.teldalor.data.main.Local
import strings.AppStrings

@Composable
fun EasyFileSharePathSelectorDialog(
    openPath: String,
    initialSelectionUiState: FileSelectionUiState,
    onConfirm: (FileSelectionUiState) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on initialSelectionUiState, so a new initial state throws away unconfirmed picks and
    // reseeds the list.
    val selectedFiles = remember(initialSelectionUiState) { mutableStateOf(initialSelectionUiState.files) }
    FullSizeFileSelectorDialog(
        onDismiss = onDismiss,
        title = { Text(AppStrings.ui_select_files_folders) },
        actions = {
            TextButton(onClick = onClear) { Text(AppStrings.ui_reset) }
            TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) }
        },
        confirm = {
            val onConfirmAction = remember(onConfirm, selectedFiles) {
                { onConfirm(FileSelectionUiState(selectedFiles.value)) }
            }
            TextButton(onClick = onConfirmAction) { Text(AppStrings.ui_ok) }
        }
    ) {
        // Each change reported through onSelectedChange replaces selectedFiles, which recomposes
        // this region with the updated selection.
        FileSelectorEntryRegion(
            deskType = Local(),
            defaultPath = openPath,
            selected = FileSelectionUiState(selectedFiles.value),
            onSelectedChange = remember(selectedFiles) { { selectedFiles.value = it } }
        )
    }
}
