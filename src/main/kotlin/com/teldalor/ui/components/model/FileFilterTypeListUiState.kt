package com.teldalor.ui.components.model

import androidx.compose.runtime.Immutable
import com.teldalor.data.file.FileFilterType

/**
 * Immutable wrapper for a list of file filter types.
 */
@Immutable
data class FileFilterTypeListUiState(
    val items: List<FileFilterType> = emptyList(),
)
