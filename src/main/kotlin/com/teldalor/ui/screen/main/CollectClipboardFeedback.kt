/*
 * Suspends while collecting clipboard file paste feedback events, handing each one to a snackbar
 * collector for the given host state.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.SnackbarHostState

import com.teldalor.clipboard.ClipboardFilePasteFeedbackBus

internal suspend fun collectClipboardFeedback(snackbarHostState: SnackbarHostState) {
    ClipboardFilePasteFeedbackBus.events.collect(SnackbarFeedbackCollector(snackbarHostState))
}
