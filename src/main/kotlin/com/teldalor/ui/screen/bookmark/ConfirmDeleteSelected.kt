/*
 * Asks for confirmation before deleting several selected bookmarks together.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.teldalor.ui.components.confirmSnackbarAction
import com.teldalor.ui.state.file.FileBookmarkState

import strings.AppStrings

internal suspend fun confirmDeleteSelected(
    snackbarHostState: SnackbarHostState,
    idsToDelete: List<Long>,
    bookmarkState: FileBookmarkState,
    selectedIds: SnapshotStateList<Long>,
    isSelectionMode: MutableState<Boolean>,
) {
    // The count goes in as a string, so three ids put "3" into the arg0 slot.
    val message = AppStrings.ui_you_sure_you_want_delete_selected_arg0_bookmarks.format(idsToDelete.size.toString())
    confirmSnackbarAction(
        snackbarHostState = snackbarHostState,
        message = message,
        actionLabel = AppStrings.ui_delete,
        onAction = { deleteBookmarks(idsToDelete, bookmarkState, selectedIds, snackbarHostState, isSelectionMode) },
    )
}
