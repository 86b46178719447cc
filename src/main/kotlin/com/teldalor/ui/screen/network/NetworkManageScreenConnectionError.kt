/*
 * Reports a connection failure on the snackbar without suspending the caller.
 */
package com.teldalor.ui.screen.network

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

internal fun showConnectionError(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    error: Throwable
) {
    // Launched because showing a snackbar suspends; a null message uses the generic failure text.
    scope.launch {
        snackbarHostState.showLatestSnackbar(error.message ?: AppStrings.ui_connection_failed)
    }
}
