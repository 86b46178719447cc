/*
 * Wraps a favorite as a callback that hands it to toggleSelection, together with the shared
 * selected-id list and the mode flag, whatever the current selection mode.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.db.FileFavorite

internal class FavoriteSelectAction(
    private val favorite: FileFavorite,
    private val selectedIds: SnapshotStateList<Long>,
    private val isSelectionMode: MutableState<Boolean>,
): () -> Unit {
    override fun invoke() =
        toggleSelection(selectedIds, isSelectionMode, favorite)
}
