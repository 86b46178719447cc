/*
 * Deletes one bookmark after a snackbar prompt; the Result returned by delete decides whether an
 * error snackbar is shown or the list is reloaded.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.ui.state.file.FileBookmarkState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import strings.AppStrings

// Asks for confirmation, then deletes the bookmark and reloads the list
internal suspend fun deleteBookmark(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    bookmark: DrawerBookmark,
    bookmarkState: FileBookmarkState,
) {
    val result = snackbarHostState.showLatestSnackbar(
        message = AppStrings.dialog_delete_bookmark.format(bookmark.name),
        actionLabel = AppStrings.ui_delete,
        withDismissAction = true,
        duration = SnackbarDuration.Short,
    )
    // A dismissal, whether by the dismiss button or the short timeout, returns without deleting
    // anything.
    if (result != SnackbarResult.ActionPerformed) {
        return
    }

    // Delete runs in this coroutine, but the error snackbar or the reload is launched separately
    // in scope and not awaited.
    bookmarkState.delete(bookmark.id)
        .onFailure { exception ->
            scope.launch(Dispatchers.Default) {
                // An exception with no message falls back to the generic failure text.
                snackbarHostState.showLatestSnackbar(exception.message ?: AppStrings.ui_delete_failed)
            }
        }
        .onSuccess {
            scope.launch(Dispatchers.Default) {
                bookmarkState.load()
            }
        }
}
