/*
 * Reports the result of a bulk bookmark delete. On success it clears the selection, leaves
 * selection mode and shows a count message. On failure it shows the error.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

suspend fun showDeleteResultSnackbar(
    failure: Throwable?,
    selectedIds: SnapshotStateList<Long>,
    snackbarHostState: SnackbarHostState,
    idsToDelete: List<Long>,
    isSelectionMode: MutableState<Boolean>,
) {
    if (failure == null) {
        selectedIds.clear()
        isSelectionMode.value = false
        showLatestSnackbar(
            hostState = snackbarHostState,
            message = AppStrings.ui_arg0_bookmarks_deleted.format(idsToDelete.size.toString()),
        )
    } else {
        // Selection and mode stay unchanged here, and a failure without a message falls back to
        // the generic delete-failed text.
        showLatestSnackbar(
            hostState = snackbarHostState,
            message = failure.message ?: AppStrings.ui_delete_failed,
        )
    }
}
