/*
 * Moves the document to a chosen search result; unlike the other jump helpers it shows no
 * snackbar, only resetting and then reporting the error state.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

import com.teldalor.editor.EditorSearchResult
import com.teldalor.editor.FileEditorDocument

internal suspend fun goToSearchResult(
    document: FileEditorDocument,
    searchResult: EditorSearchResult,
    localError: MutableState<String?>,
) {
    localError.value = null
    val result = document.goToSearchResult(searchResult)
    localError.reportFailure(result)
}
