/*
 * Shows an add failure in a snackbar, falling back to a generic text when the error has no
 * message.
 */
package com.teldalor.ui.screen.bookmark

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar
import strings.AppStrings

internal suspend fun showAddFailure(
    snackbarHostState: SnackbarHostState,
    error: Throwable,
) {
    snackbarHostState.showLatestSnackbar(error.message ?: AppStrings.ui_failed_add)
}
