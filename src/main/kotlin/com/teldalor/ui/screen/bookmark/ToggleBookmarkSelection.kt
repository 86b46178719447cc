/*
 * Click handler for one bookmark that forwards its id, with the shared selection list and
 * selection-mode flag, to toggleSelection on each call.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.teldalor.ui.state.file.DrawerBookmark

internal class ToggleBookmarkSelection(
    private val bookmark: DrawerBookmark,
    private val selectedIds: SnapshotStateList<Long>,
    private val isSelectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        toggleSelection(selectedIds, isSelectionMode, bookmark.id)
    }
}
