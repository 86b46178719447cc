/*
 * Connects the app-wide paste and open buses to the injected ClipboardOpenState and renders up to
 * three dialogs from its flows. Events pass from a bus to its collector and then to the state,
 * which may fill pathDialog, textDialog or alreadyRunningDialog. The buttons in each dialog call
 * back into the state to select or dismiss, which clears the flow and removes the dialog. The path
 * and text dialogs can be shown together; the already-running notice waits until both are closed.
 */
package com.teldalor.ui.components.drawer

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.clipboard.ClipboardTextDispatch
import com.teldalor.clipboard.ClipboardTextOpenBus
import com.teldalor.clipboard.ClipboardTextPasteBus
import com.teldalor.openUrl
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Feeds the clipboard buses into [ClipboardOpenState] and shows its dialogs: the path chooser,
 * clipboard text, and "already running".
 */
@Composable
fun ClipboardOpenDialogs() {
    val state = koinInject<ClipboardOpenState>()
    val scope = rememberCoroutineScope()
    // Each collector runs as long as this composable stays in composition, and restarts if the
    // state instance changes.
    LaunchedEffect(state) { ClipboardTextPasteBus.events.collect(ClipboardPasteCollector(state)) }
    LaunchedEffect(state) { ClipboardTextOpenBus.events.collect(ClipboardOpenCollector(state)) }

    val pathDialog by state.pathDialog.collectAsState()
    val textDialog by state.textDialog.collectAsState()
    val alreadyRunning by state.alreadyRunningDialog.collectAsState()

    // A chooser is shown only for several existing paths, since the state opens a single path
    // directly.
    pathDialog?.let { uiState ->
        val onSelect: (Int) -> Unit = { index -> scope.launch { state.selectCandidate(index) } }
        AlertDialog(
            onDismissRequest = state::dismissPathDialog,
            title = { Text(AppStrings.ui_clipboard_choose_path) },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // The items are addressed by index, which the state maps back to its stored
                    // candidate paths.
                    items(uiState.candidates.size) { index ->
                        ClipboardPathItemContent(uiState.candidates, onSelect, uiState, index)
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = state::dismissPathDialog) { Text(AppStrings.ui_cancel) } },
        )
    }
    // Only DownloadUrl and ShowContent carry text. Any other dispatch would show an empty body.
    textDialog?.let { dispatch ->
        val text = when (dispatch) {
            is ClipboardTextDispatch.DownloadUrl -> dispatch.rawText
            is ClipboardTextDispatch.ShowContent -> dispatch.rawText
            else -> ""
        }
        AlertDialog(
            onDismissRequest = state::dismissTextDialog,
            title = { Text(AppStrings.ui_clipboard_text_title) },
            text = { SelectionContainer { Text(text, Modifier.verticalScroll(rememberScrollState())) } },
            confirmButton = {
                if (dispatch is ClipboardTextDispatch.DownloadUrl) {
                    // The link is opened before the dialog closes, and only a DownloadUrl gets
                    // this button.
                    TextButton(onClick = {
                        openUrl(dispatch.url)
                        state.dismissTextDialog()
                    }) { Text(AppStrings.ui_open_link) }
                }
            },
            dismissButton = { TextButton(onClick = state::dismissTextDialog) { Text(AppStrings.ui_close) } },
        )
    }
    // The notice is held back while a path or text dialog is open. It appears once both are
    // dismissed, because the flag stays true until dismissed.
    if (alreadyRunning && pathDialog == null && textDialog == null) {
        // The dismiss action is remembered for each state instance, so the same object serves both
        // as the dialog's dismiss handler and as the button's click handler.
        val dismiss = remember(state) { DismissAlreadyRunningDialogAction(state) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(AppStrings.ui_already_running_title) },
            text = { Text(AppStrings.ui_already_running_message) },
            confirmButton = { TextButton(onClick = dismiss) { Text(AppStrings.ui_confirm) } },
        )
    }
}
