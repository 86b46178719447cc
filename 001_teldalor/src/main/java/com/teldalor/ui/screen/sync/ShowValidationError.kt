/*
 * Shows a validation message through showLatestSnackbar on the given snackbar host.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar

private suspend fun showValidationError(
    snackbarHostState: SnackbarHostState,
    validationError: String
) {
    snackbarHostState.showLatestSnackbar(validationError)
}
