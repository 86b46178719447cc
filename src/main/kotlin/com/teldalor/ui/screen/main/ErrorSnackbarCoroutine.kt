/*
 * Shows an error's message in a snackbar, using a fixed fallback string when the message is null.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.SnackbarHostState

import strings.AppStrings

private suspend fun errorSnackbarCoroutine(snackbarHostState: SnackbarHostState, error: Throwable) {
    val message = error.message ?: AppStrings.ui_source_endpoint_unavailable
    snackbarHostState.showSnackbar(message)
}
