/*
 * Clears the document's search history, resets the shared error state beforehand and confirms
 * success with a snackbar.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.editor.FileEditorDocument
import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

internal suspend fun clearSearchHistory(
    document: FileEditorDocument,
    localError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
) {
    localError.value = null
    val result = document.clearSearchHistory()
    if (result.isSuccess) {
        snackbarHostState.showLatestSnackbar("${AppStrings.ui_recent_searches_cleared}")
    }
    // Reached on both outcomes, after any snackbar, so failures are handed on here.
    localError.reportFailure(result)
}
