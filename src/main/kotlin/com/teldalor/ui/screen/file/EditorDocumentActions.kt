package com.teldalor.ui.screen.file

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.editor.FileEditorDocumentState
import strings.AppStrings

/**
 * Puts the message of a failed [result] into this error state; a success leaves it as it is.
 */
internal fun MutableState<String?>.reportFailure(result: Result<*>) {
    result.exceptionOrNull()?.let { value = it.message ?: AppStrings.ui_operation_failed }
}

@JvmName("reportFailureInto")
internal fun reportFailure(localError: MutableState<String?>, result: Result<*>) = localError.reportFailure(result)

internal fun Result<*>.reportFailure(localError: MutableState<String?>) = localError.reportFailure(this)

/** The document state as it is now. */
internal fun currentDocumentState(state: State<FileEditorDocumentState>): FileEditorDocumentState = state.value

/**
 * Leaves the editor, or asks first (through [showDiscardDialog]) while there are unsaved changes.
 */
internal fun requestBack(
    onBack: () -> Unit,
    state: State<FileEditorDocumentState>,
    showDiscardDialog: MutableState<Boolean>,
) {
    if (state.value.dirty) showDiscardDialog.value = true else onBack()
}
