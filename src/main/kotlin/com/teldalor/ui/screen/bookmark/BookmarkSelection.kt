package com.teldalor.ui.screen.bookmark

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Ticks or unticks the bookmark [id]; selection mode ends with the last tick.
 */
internal fun toggleSelection(selectedIds: SnapshotStateList<Long>, isSelectionMode: MutableState<Boolean>, id: Long) {
    if (!selectedIds.remove(id)) selectedIds.add(id)
    isSelectionMode.value = selectedIds.isNotEmpty()
}
