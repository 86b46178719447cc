/*
 * Copies a URL to the clipboard, then reports through a snackbar whether the copy worked.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.material3.SnackbarHostState
import com.teldalor.clipboard.writeClipboardText
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

internal suspend fun copyUrlAction(
    url: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    val copied = writeClipboardText(url)
    // The Boolean from writeClipboardText selects either the copied or the copy-failed string.
    scope.showMessage(snackbarHostState, if (copied) AppStrings.ui_copied else AppStrings.ui_copy_failed)
}
