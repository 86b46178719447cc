/*
 * Drops selected ids whose favorites are absent from the filtered list, and calls clearSelection
 * when that removal empties the selection.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.db.FileFavorite

internal fun pruneSelection(
    filteredFavorites: List<FileFavorite>,
    selectedIds: SnapshotStateList<Long>,
    isSelectionMode: MutableState<Boolean>,
) {
    val availableIds = filteredFavorites.map { it.id }.toSet()
    val removed = selectedIds.removeAll { !availableIds.contains(it) }

    // If nothing was removed, clearSelection is not called, even when the selection was already
    // empty before this call.
    if (removed && selectedIds.isEmpty()) {
        clearSelection(selectedIds, isSelectionMode)
    }
}
