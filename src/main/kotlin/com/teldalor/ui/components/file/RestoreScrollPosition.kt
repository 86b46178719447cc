/*
 * Scrolls the grid or list to the position saved for a path, then keeps recording its scroll
 * position under that path. The saved index is clamped to the current entries, so a folder that
 * has shrunk still scrolls to a valid item. The collection below suspends without end, so the
 * function returns only when its coroutine is cancelled.
 */
package com.teldalor.ui.components.file

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun restoreScrollPosition(
    scrollPositions: MutableMap<String, FileSelectorScrollPosition>,
    path: String,
    entries: List<FileSelectorEntryUiModel>,
    useGrid: Boolean,
    gridState: LazyGridState,
    listState: LazyListState
) {
    // A path with no saved position starts at the top.
    val stored = scrollPositions[path] ?: FileSelectorScrollPosition(0, 0)
    // Skipping empty lists matters because coerceIn(0, -1) would throw.
    if (entries.isNotEmpty()) {
        // Example: saved index 40 with 12 entries scrolls to 11, and the saved offset is kept.
        val safeIndex = stored.index.coerceIn(0, entries.lastIndex)
        if (useGrid) {
            gridState.scrollToItem(safeIndex, stored.offset)
        } else {
            listState.scrollToItem(safeIndex, stored.offset)
        }
    }

    // Keep the stored position for this path in sync with the user's scrolling.
    if (useGrid) {
        snapshotFlow {
            FileSelectorScrollPosition(
                index = gridState.firstVisibleItemIndex,
                offset = gridState.firstVisibleItemScrollOffset
            )
        }
            .distinctUntilChanged()
            .collect { position ->
                scrollPositions[path] = position
            }
    } else {
        snapshotFlow {
            FileSelectorScrollPosition(
                index = listState.firstVisibleItemIndex,
                offset = listState.firstVisibleItemScrollOffset
            )
        }
            .distinctUntilChanged()
            .collect { position ->
                scrollPositions[path] = position
            }
    }
}
