/*
 * Suspending wrapper that shows a link-share message through the shared latest-snackbar helper.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarHostState

import com.teldalor.ui.components.showLatestSnackbar

internal suspend fun showLinkShareMessage(
    snackbarHostState: SnackbarHostState,
    message: String
) {
    snackbarHostState.showLatestSnackbar(message)
}
