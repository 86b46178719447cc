/*
 * Replaces the single search result passed in and reports the outcome like a bulk replace: a
 * snackbar with the replaced count on success, or the failure message in localError.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.editor.EditorReplaceRequest
import com.teldalor.editor.EditorSearchResult
import com.teldalor.editor.FileEditorDocument
import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

internal suspend fun replaceCurrent(
    document: FileEditorDocument,
    request: EditorReplaceRequest,
    result: EditorSearchResult,
    localError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
) {
    localError.value = null
    // The result argument picks which match is replaced; a throwable without a message falls back
    // to the generic replacement-failed text.
    document.replaceCurrent(request, result)
        .onSuccess { replacement ->
            showLatestSnackbar(
                snackbarHostState,
                AppStrings.ui_arg0_items_replaced.format(replacement.replacedCount.toString()),
            )
        }
        .onFailure { throwable ->
            localError.value = throwable.message ?: AppStrings.ui_replacement_failed
        }
}
