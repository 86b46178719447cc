/*
 * Jumps the document to a line number, clearing the shared error first and naming the line in a
 * snackbar on success.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.editor.FileEditorDocument
import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

internal suspend fun goToLine(
    document: FileEditorDocument,
    lineNumber: Long,
    localError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
) {
    // Reset first so a message from an earlier attempt never outlasts this one.
    localError.value = null
    val result = document.goToLine(lineNumber)
    if (result.isSuccess) {
        snackbarHostState.showLatestSnackbar("${AppStrings.ui_jumped_line_arg0.format(lineNumber.toString())}")
    }
    localError.reportFailure(result)
}
