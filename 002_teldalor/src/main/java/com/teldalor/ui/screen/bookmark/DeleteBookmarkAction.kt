/*
 * Asks for confirmation in a snackbar before deleting one drawer bookmark, then deletes it and
 * follows up on the result. Invoking the object launches a coroutine on the Default dispatcher, so
 * the caller returns at once. The delete result then decides whether an error is reported or the
 * bookmark list is refreshed.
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

internal class DeleteBookmarkAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val bookmark: DrawerBookmark,
    private val bookmarkState: FileBookmarkState,
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.Default) {
            val deletingBookmark = showLatestSnackbar(
                snackbarHostState = snackbarHostState,
                message = AppStrings.dialog_delete_bookmark.format(bookmark.name),
                actionLabel = AppStrings.ui_delete,
                withDismissAction = true,
                duration = SnackbarDuration.Short,
            )
            // Anything other than pressing the delete action ends here with nothing deleted,
            // including the dismiss button or the short timeout.
            if (deletingBookmark != SnackbarResult.ActionPerformed) {
                return@launch
            }
            bookmarkState.delete(bookmark.id).run {
                // Error reporting and the refresh each run in their own coroutine, so neither
                // holds up this one.
                exceptionOrNull()?.let { error ->
                    scope.launch(Dispatchers.Default) {
                        snackbarHostState.reportDeleteError(error)
                    }
                }
                if (isSuccess) {
                    scope.launch(Dispatchers.Default) {
                        bookmarkState.refresh()
                    }
                }
            }
        }
    }
}
