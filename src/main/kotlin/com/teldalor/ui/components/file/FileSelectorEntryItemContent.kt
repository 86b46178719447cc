package com.teldalor.ui.components.file

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Content of one lazy list row: shows the entry at [index] with callbacks remembered per entry.
 */
internal class FileSelectorEntryItemContent(
    private val items: List<FileSelectorEntryUiModel>,
    private val onActivate: (FileSelectorEntryUiModel) -> Unit,
    private val onToggleSelection: (FileSelectorEntryUiModel) -> Unit
) {
    /**
     * The scope parameter is accepted but unused, so the signature matches a lazy list item
     * content lambda.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items or this throws. Callers pass the same list the lazy list
        // was sized from.
        val entry = items[index]
        // The remembered lambdas keep identity while the callback and entry are unchanged, so the
        // row can skip recomposition.
        FileSelectorListItem(
            entry,
            remember(onActivate, entry) { { onActivate(entry) } },
            remember(onToggleSelection, entry) { { onToggleSelection(entry) } }
        )
    }
}
