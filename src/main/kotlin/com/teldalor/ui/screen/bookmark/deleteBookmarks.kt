/*
 * Deletes the given bookmarks one at a time, keeps only the first failure, reloads the bookmark
 * list, then reports the outcome on the main dispatcher.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.teldalor.ui.state.file.FileBookmarkState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteBookmarks(
    idsToDelete: List<Long>,
    bookmarkState: FileBookmarkState,
    selectedIds: SnapshotStateList<Long>,
    snackbarHostState: SnackbarHostState,
    isSelectionMode: MutableState<Boolean>,
) {
    var failure: Throwable? = null
    idsToDelete.forEach { id ->
        val deleteResult = bookmarkState.delete(id)
        // Deletion goes on for the remaining ids after a failure, but only the first error is kept
        // for the snackbar.
        if (deleteResult.isFailure && failure == null) {
            failure = deleteResult.exceptionOrNull()
        }
    }
    // The list is reloaded whether or not any delete failed, so it shows the deletions that did
    // succeed.
    bookmarkState.load()
    // The snackbar and the selection state are updated on the main dispatcher.
    withContext(Dispatchers.Main) {
        showDeleteResultSnackbar(
            failure = failure,
            selectedIds = selectedIds,
            snackbarHostState = snackbarHostState,
            idsToDelete = idsToDelete,
            isSelectionMode = isSelectionMode,
        )
    }
}
