/*
 * Saves the current order of the bookmark items, reloads the bookmarks only if the save succeeds,
 * and otherwise shows a failure snackbar on the main dispatcher.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.ui.state.file.FileBookmarkState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateBookmarkSort(
    bookmarkState: FileBookmarkState,
    bookmarkItems: SnapshotStateList<DrawerBookmark>,
    snackbarHostState: SnackbarHostState,
) {
    // toList passes a separate list holding the items in their current order.
    val result = bookmarkState.updateSort(bookmarkItems.toList())
    if (result.isSuccess) {
        bookmarkState.load()
    }
    // The exception's message is not shown, so every failure gives the same fixed text.
    result.exceptionOrNull()?.let {
        withContext(Dispatchers.Main) {
            showFailedSaveSortSnackbar(snackbarHostState)
        }
    }
}
