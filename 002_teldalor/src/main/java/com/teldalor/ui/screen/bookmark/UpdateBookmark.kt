/*
 * Saves a new name, type and path for an existing bookmark, keeping its id and icon. It reports
 * the outcome the same way as adding does: errors go through the caller's scope, and a success
 * triggers a background notification.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.ui.state.file.DrawerBookmarkType
import com.teldalor.ui.state.file.FileBookmarkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Stores edits to an existing bookmark, keeping its identity and icon. */
internal suspend fun updateBookmark(
    bookmarkState: FileBookmarkState,
    bookmark: DrawerBookmark,
    name: String,
    type: DrawerBookmarkType,
    path: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    // The id and icon are taken from the bookmark passed in, so this call can never change them.
    val result = bookmarkState.update(bookmark.id, name, type, path, bookmark.icon)
    // Neither launch is awaited. This function returns right after update, before the error
    // snackbar or notifyUpdated runs.
    result.exceptionOrNull()?.let { error ->
        scope.launch { showError(snackbarHostState, error) }
    }
    if (result.isSuccess) {
        scope.launch(Dispatchers.Default) {
            notifyUpdated(bookmarkState)
        }
    }
}
