/*
 * Bundles one entry's file info, its selected flag and an optional selection-rejection reason.
 */
package com.teldalor.ui.components.file

import androidx.compose.runtime.Immutable
import com.teldalor.data.file.FileSimpleInfo

@Immutable
data class FileSelectorEntryUiModel(
    val file: FileSimpleInfo,
    val isSelected: Boolean,
    val selectionRejection: FileSelectorSelectionRejection?
)
