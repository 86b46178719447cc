/*
 * Shows the AppStrings.ui_service_shutting_down text through showLatestSnackbar with Indefinite
 * duration, so it stays visible until it is dismissed or replaced.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

import com.teldalor.ui.components.showLatestSnackbar

import strings.AppStrings

suspend fun showClosingSnackbar(snackbarHostState: SnackbarHostState) {
    val message = AppStrings.ui_service_shutting_down
    snackbarHostState.showLatestSnackbar(
        message = message,
        duration = SnackbarDuration.Indefinite
    )
}
