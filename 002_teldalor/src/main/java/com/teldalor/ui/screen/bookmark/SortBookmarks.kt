/*
 * Saves the on-screen order of the bookmarks. It reloads from storage only when the save succeeds,
 * and shows a generic snackbar when it fails.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.ui.state.file.FileBookmarkState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persists the current ordering and reloads on success. */
internal suspend fun sortBookmarks(
    bookmarkState: FileBookmarkState,
    bookmarkItems: SnapshotStateList<DrawerBookmark>,
    snackbarHostState: SnackbarHostState,
) {
    // toList() copies the list, so later changes to bookmarkItems do not change what is saved.
    val result = bookmarkState.updateSort(bookmarkItems.toList())
    if (result.isSuccess) bookmarkState.load()
    // Here the snackbar is awaited on Dispatchers.Main. This call therefore suspends until the
    // snackbar is dismissed.
    result.exceptionOrNull()?.let {
        withContext(Dispatchers.Main) { snackbarHostState.showSnackbar("Error") }
    }
}
