/*
 * Bridges the crash screen state to the clipboard helper and the snackbar host passed in by the
 * caller.
 */
package com.teldalor.ui.screen.crash

import androidx.compose.material3.SnackbarHostState

import com.teldalor.clipboard.writeClipboardText
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.CrashScreenState

import strings.AppStrings

/**
 * Копирует текст отчёта об ошибке в буфер обмена и показывает результат.
 */
internal suspend fun copyReportAndShowResult(
    state: CrashScreenState,
    snackbarHostState: SnackbarHostState
) {
    val copied = writeClipboardText(state.reportText)
    // A false result from writeClipboardText picks the copy-failed text instead of the copied
    // confirmation.
    val message = if (copied) AppStrings.ui_error_message_copied else AppStrings.ui_copy_failed
    snackbarHostState.showLatestSnackbar(message)
}
