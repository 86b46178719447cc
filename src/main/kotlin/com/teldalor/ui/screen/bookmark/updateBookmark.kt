/*
 * Updates an existing bookmark through the state holder, then, without waiting, either shows the
 * failure in a snackbar or reloads the bookmarks.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.ui.state.file.DrawerBookmarkType
import com.teldalor.ui.state.file.FileBookmarkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun updateBookmark(
    bookmarkState: FileBookmarkState,
    bookmark: DrawerBookmark,
    label: String,
    type: DrawerBookmarkType,
    path: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    // The id and icon come from the existing bookmark, so the icon is kept while label, type and
    // path take the new values.
    val result = bookmarkState.update(bookmark.id, label, type, path, bookmark.icon)
    result.exceptionOrNull()?.let { error ->
        scope.launch {
            showUpdateFailure(snackbarHostState, error)
        }
    }
    if (result.isSuccess) {
        // The reload runs on Dispatchers.Default, off the caller's dispatcher.
        scope.launch(Dispatchers.Default) {
            reloadAfterUpdate(bookmarkState)
        }
    }
}
