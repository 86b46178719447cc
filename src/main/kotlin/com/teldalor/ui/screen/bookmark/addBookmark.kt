/*
 * Adds a bookmark through the state holder, then, without waiting, either shows the failure in a
 * snackbar or reloads the bookmarks.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.state.file.DrawerBookmarkType
import com.teldalor.ui.state.file.FileBookmarkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun addBookmark(
    bookmarkState: FileBookmarkState,
    label: String,
    type: DrawerBookmarkType,
    path: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    val result = bookmarkState.add(label, type, path)
    // A Result is either failure or success, so exactly one follow-up is launched, and this
    // function returns as soon as add completes.
    result.exceptionOrNull()?.let { error ->
        scope.launch {
            showAddFailure(snackbarHostState, error)
        }
    }
    if (result.isSuccess) {
        scope.launch(Dispatchers.Default) {
            reloadAfterAdd(bookmarkState)
        }
    }
}
