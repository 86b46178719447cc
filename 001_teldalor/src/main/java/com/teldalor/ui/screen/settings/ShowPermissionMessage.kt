/*
 * Shows a permission message through showLatestSnackbar; it suspends, so it must be called from a
 * coroutine.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.material3.SnackbarHostState
import com.teldalor.ui.components.showLatestSnackbar

internal suspend fun showPermissionMessage(
    snackbarHostState: SnackbarHostState,
    message: String,
) = snackbarHostState.showLatestSnackbar(message)
