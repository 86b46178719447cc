/*
 * Shows text as a snackbar, suspending until it is dismissed.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCopySnackbar(
    snackbar: SnackbarHostState,
    text: String
) {
    snackbar.showSnackbar(text)
}
