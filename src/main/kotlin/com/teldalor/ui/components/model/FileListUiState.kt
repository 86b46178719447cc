package com.teldalor.ui.components.model

import androidx.compose.runtime.Immutable
import com.teldalor.data.file.FileSimpleInfo

/**
 * Immutable collection wrapper for a list of files.
 */
@Immutable
data class FileListUiState(
    val files: List<FileSimpleInfo> = emptyList(),
)
