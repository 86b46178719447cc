/*
 * Moves the document to a zero-based page and, only on success, shows a snackbar naming that page.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.editor.FileEditorDocument
import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

suspend fun goToPage(
    document: FileEditorDocument,
    pageIndex: Long,
    localError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
) {
    // Clears any earlier error before the jump, so an old message does not linger.
    localError.value = null
    // Page numbers shown to the user are one-based
    reportFailure(localError, document.goToPage(pageIndex).onSuccess {
        snackbarHostState.showLatestSnackbar(AppStrings.ui_jumped_page_arg0.format((pageIndex + 1L).toString()))
    })
}
