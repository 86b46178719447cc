package com.teldalor.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/**
 * Shows [message] with the action [actionLabel]; runs [onAction] when the user takes it.
 */
suspend fun confirmSnackbarAction(
    snackbarHostState: SnackbarHostState,
    message: String,
    actionLabel: String,
    onAction: suspend () -> Unit,
) {
    val result = snackbarHostState.showLatestSnackbar(message = message, actionLabel = actionLabel, withDismissAction = true)
    if (result == SnackbarResult.ActionPerformed) onAction()
}
