package com.teldalor.ui.components.buttons

import androidx.compose.runtime.Immutable

/**
 * The chips of a listing: folders, files and hidden entries with their counts and picked state,
 * and one chip per file-type filter whose files occur.
 */
@Immutable
data class FileFilterButtonGroupUiState(
    val folderCount: Int,
    val folderSelected: Boolean,
    val fileCount: Int,
    val fileSelected: Boolean,
    val hiddenCount: Int,
    val hiddenSelected: Boolean,
    val showHiddenChip: Boolean,
    val chips: List<FileFilterChipUiState>,
) {
    val showFileChip: Boolean get() = fileCount > 0
}
