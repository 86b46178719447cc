/*
 * Jumps the document to a byte offset, clearing the shared error first and naming the offset in a
 * snackbar on success.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.teldalor.editor.FileEditorDocument
import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

internal suspend fun goToByteOffset(
    document: FileEditorDocument,
    offset: Long,
    localError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
) {
    localError.value = null
    val result = document.goToByteOffset(offset)
    if (result.isSuccess) {
        // The offset is passed as its decimal text, e.g. 4096 as "4096".
        snackbarHostState.showLatestSnackbar("${AppStrings.ui_jumped_byte_offset_arg0.format(offset.toString(), )}")
    }
    localError.reportFailure(result)
}
