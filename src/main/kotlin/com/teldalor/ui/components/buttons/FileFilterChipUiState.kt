/*
 * Holds one filter chip's fixed display data: its filter type, label, item count and selection
 * flag.
 */
package com.teldalor.ui.components.buttons

import androidx.compose.runtime.Immutable
import com.teldalor.data.file.FileFilterType

@Immutable
data class FileFilterChipUiState(
    val type: FileFilterType,
    val label: String,
    val count: Int,
    val selected: Boolean,
)
