/*
 * Draws one file-list row by index, marking it selected when its id matches state.selectedFileId
 * and passing its id to onFileSelected on click.
 */
package com.teldalor.ui.screen.design

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class FileListItemContent(
    private val items: List<ReferenceFileUiModel>,
    private val state: PageDesignReferenceUiState,
    private val onFileSelected: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        val isSelected = file.id == state.selectedFileId

        // The click lambda is remembered per callback and file, so recompositions reuse one
        // instance.
        FileListItemWidget(
            file = file,
            selected = isSelected,
            onClick = remember(onFileSelected, file) { { onFileSelected(file.id) } }
        )

        // Разделитель между элементами, но не после последнего
        if (index < state.files.lastIndex) {
            // For three files, indexes 0 and 1 get a divider.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}
