/*
 * Wraps showSnackbar in two forms, an extension and a plain function taking the host state, and
 * both clear the current snackbar first. A message with an action label stays Indefinite until
 * acted on or dismissed; one without is Short.
 */
package com.teldalor.ui.components

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/**
 * Dismisses the snackbar on show, if any, and shows [message], so only the newest message stays.
 */
suspend fun SnackbarHostState.showLatestSnackbar(
    message: String,
    actionLabel: String? = null,
    withDismissAction: Boolean = false,
    duration: SnackbarDuration = if (actionLabel == null) SnackbarDuration.Short else SnackbarDuration.Indefinite,
): SnackbarResult {
    // showSnackbar waits behind a visible snackbar, so dismissing it first lets this one show at
    // once, and the earlier caller gets Dismissed.
    currentSnackbarData?.dismiss()
    return showSnackbar(message, actionLabel, withDismissAction, duration)
}

/**
 * The extension compiles to a static method with the same name and parameter types, so this JVM
 * name keeps the two apart.
 */
@JvmName("showLatestSnackbarOn")
suspend fun showLatestSnackbar(
    hostState: SnackbarHostState,
    message: String,
    actionLabel: String? = null,
    withDismissAction: Boolean = false,
    duration: SnackbarDuration = if (actionLabel == null) SnackbarDuration.Short else SnackbarDuration.Indefinite,
): SnackbarResult = hostState.showLatestSnackbar(message, actionLabel, withDismissAction, duration)
