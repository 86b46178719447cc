/*
 * Adds a bookmark through the state holder and reports the result. A failure shows an error on the
 * caller's scope. A success runs the added-notification on a background dispatcher.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.state.file.DrawerBookmarkType
import com.teldalor.ui.state.file.FileBookmarkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Stores a new bookmark, surfacing failures to the user. */
internal suspend fun addBookmark(
    bookmarkState: FileBookmarkState,
    name: String,
    type: DrawerBookmarkType,
    path: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    val result = bookmarkState.add(name, type, path)
    // A Result is either a failure or a success, so only one of the two launches below fires.
    // Neither launch is awaited, so this function returns before the error or the notification
    // runs.
    result.exceptionOrNull()?.let { error ->
        scope.launch { showError(snackbarHostState, error) }
    }
    if (result.isSuccess) {
        scope.launch(Dispatchers.Default) {
            notifyAdded(bookmarkState)
        }
    }
}
