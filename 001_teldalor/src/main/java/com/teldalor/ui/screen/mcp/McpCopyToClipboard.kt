/*
 * Writes a fixed string to the clipboard and then shows a snackbar saying whether the write
 * worked.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.material3.SnackbarHostState
import com.teldalor.clipboard.writeClipboardText
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

private class McpCopyToClipboard(
	private val value: String,
	private val scope: CoroutineScope,
	private val snackbarHostState: SnackbarHostState,
) {
	suspend fun copy() {
		val copied = writeClipboardText(value)
		// A false result from the write selects the failure text instead of the copied text.
		val message = if (copied) AppStrings.ui_copied else AppStrings.ui_copy_failed
		McpManageScreen.showMessage(scope, snackbarHostState, message)
	}
}
