/*
 * Shows the grid tile for the entry at the given index, with both callbacks bound to that entry.
 */
package com.teldalor.ui.components.file

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyGridItemScope.FileSelectorGridItem(
    items: List<FileSelectorEntryUiModel>,
    index: Int,
    onActivate: (FileSelectorEntryUiModel) -> Unit,
    onToggleSelection: (FileSelectorEntryUiModel) -> Unit,
) {
    // Throws IndexOutOfBoundsException when index is outside items.
    val entry = items[index]
    FileSelectorGridTile(
        entry = entry,
        onActivate = { onActivate(entry) },
        onToggleSelection = { onToggleSelection(entry) }
    )
}
