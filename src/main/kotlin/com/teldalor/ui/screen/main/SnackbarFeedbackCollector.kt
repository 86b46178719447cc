/*
 * Turns each external file import result into a short snackbar message with a dismiss action on
 * the given host state.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

import com.teldalor.clipboard.clipboardFilePasteFeedbackMessage
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.file.ExternalFileImportResult

import kotlinx.coroutines.flow.FlowCollector

/**
 * Serves as the collector for the clipboard file paste feedback flow, receiving one emit call for
 * each result.
 */
internal class SnackbarFeedbackCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<ExternalFileImportResult> {
    override suspend fun emit(value: ExternalFileImportResult) {
        snackbarHostState.showLatestSnackbar(
            message = value.clipboardFilePasteFeedbackMessage(),
            withDismissAction = true,
            duration = SnackbarDuration.Short,
        )
    }
}
