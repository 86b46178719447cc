/*
 * Prunes a selection list against the current bookmark IDs.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

// Drops selections whose bookmarks no longer exist.
private fun retainSelectedIds(
    selectedIds: SnapshotStateList<Long>,
    bookmarkIds: State<List<Long>>,
) {
    // A set gives retainAll fast membership checks instead of scanning the list for each ID.
    val validIds = bookmarkIds.value.toSet()
    selectedIds.retainAll(validIds)
}
