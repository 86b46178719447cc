/*
 * Switches the document's text encoding, resetting the shared error before the call and passing
 * the result on afterwards, with no success message.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState

import com.teldalor.editor.EditorTextEncoding
import com.teldalor.editor.FileEditorDocument

internal suspend fun setEncoding(
    document: FileEditorDocument,
    encoding: EditorTextEncoding,
    localError: MutableState<String?>,
) {
    localError.value = null
    val result = document.setEncoding(encoding)
    localError.reportFailure(result)
}
