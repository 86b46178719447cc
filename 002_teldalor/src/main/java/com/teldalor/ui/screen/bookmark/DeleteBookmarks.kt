/*
 * Deletes a batch of bookmarks one after another and then reloads the list. It passes the first
 * failure, if there is one, to finishDelete on the main thread.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.ui.state.file.FileBookmarkState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the captured ids one by one, reloads, then reports the outcome. */
internal suspend fun deleteBookmarks(
    idsToDelete: List<Long>,
    bookmarkState: FileBookmarkState,
    selectedIds: SnapshotStateList<Long>,
    snackbarHostState: SnackbarHostState,
    isSelectionMode: MutableState<Boolean>,
) {
    // Keep only the first failure
    var failure: Throwable? = null
    // Every id is tried, even after a delete fails. For example, with ids [1, 2, 3] where 2 and 3
    // fail, only the exception from 2 is kept.
    idsToDelete.forEach { id ->
        val deleteResult = bookmarkState.delete(id)
        if (deleteResult.isFailure && failure == null) failure = deleteResult.exceptionOrNull()
    }
    // The reload runs whether or not any delete failed, so the list shows any partial success.
    bookmarkState.load()

    // finishDelete gets the full idsToDelete list, including any ids that failed.
    withContext(Dispatchers.Main) {
        finishDelete(failure, selectedIds, snackbarHostState, idsToDelete, isSelectionMode)
    }
}
