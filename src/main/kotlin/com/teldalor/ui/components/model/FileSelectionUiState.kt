package com.teldalor.ui.components.model

import androidx.compose.runtime.Immutable
import com.teldalor.data.file.FileSimpleInfo

/**
 * Immutable wrapper for a file selection.
 */
@Immutable
data class FileSelectionUiState(
    val files: List<FileSimpleInfo> = emptyList(),
)
