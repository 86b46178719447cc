/*
 * Jumps the document to a percentage position, clearing the shared error first and naming the
 * percentage in a snackbar on success.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.editor.FileEditorDocument
import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

internal suspend fun goToPercentage(
    document: FileEditorDocument,
    percentage: Double,
    localError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
) {
    localError.value = null
    val result = document.goToPercentage(percentage)
    if (result.isSuccess) {
        // Double.toString keeps the decimal point, so 50.0 shows as "50.0", not "50".
        snackbarHostState.showLatestSnackbar("${AppStrings.ui_jumped_arg0.format(percentage.toString(), )}")
    }
    localError.reportFailure(result)
}
