/*
 * Runs a replace-all on the document and tells the user the outcome: on success a snackbar shows
 * the replaced count and, when needed, the skipped overlap count; on failure the exception
 * message, or a generic text, goes into localError.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.editor.EditorReplaceRequest
import com.teldalor.editor.FileEditorDocument
import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

internal suspend fun replaceAll(
    document: FileEditorDocument,
    request: EditorReplaceRequest,
    localError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
) {
    // Clearing first keeps a stale error from an earlier action from staying beside a fresh
    // success.
    localError.value = null
    document.replaceAll(request)
        .onSuccess { replacement ->
            showLatestSnackbar(
                snackbarHostState,
                run {
                    // Only mention skipped overlapping matches when there were any.
                    val overlapText =
                        if (replacement.skippedOverlappingCount > 0) {
                            // For example, 3 skipped overlaps put "3" into the note; with 0 the
                            // note is an empty string.
                            AppStrings.ui_skipping_arg0_overlapping_items.format(
                                replacement.skippedOverlappingCount.toString(),
                            )
                        } else {
                            ""
                        }
                    // The replaced count always appears, and the overlap note fills the second
                    // argument.
                    AppStrings.ui_arg0_item_arg1_replaced.format(
                        replacement.replacedCount.toString(),
                        overlapText,
                    )
                },
            )
        }
        .onFailure { throwable ->
            localError.value = throwable.message ?: AppStrings.ui_all_replacement_failed
        }
}
