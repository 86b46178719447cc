/*
 * Copies text to the system clipboard and tells the user whether it worked. The Boolean from
 * writeClipboardText picks between the success and failure snackbar message.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.material3.SnackbarHostState
import com.teldalor.clipboard.writeClipboardText
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

internal suspend fun copyContent(
    content: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    val copied = writeClipboardText(content)
    McpManageScreen.showMessage(
        scope = scope,
        snackbarHostState = snackbarHostState,
        message = if (copied) AppStrings.ui_copied else AppStrings.ui_copy_failed,
    )
}
