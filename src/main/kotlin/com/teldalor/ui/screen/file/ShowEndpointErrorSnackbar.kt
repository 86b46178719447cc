/*
 * Suspending action that shows a snackbar for an endpoint error; the scope argument is unused.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

import strings.AppStrings

internal class ShowEndpointErrorSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val error: Throwable,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A fixed string stands in when the throwable has no message, and showSnackbar suspends
        // until the snackbar is dismissed.
        snackbarHostState.showSnackbar(error.message ?: AppStrings.ui_source_endpoint_unavailable)
    }
}
