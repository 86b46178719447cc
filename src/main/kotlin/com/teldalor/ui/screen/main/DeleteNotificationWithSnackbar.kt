/*
 * Asks the user to confirm deleting one notification through a snackbar. The notification is
 * deleted only if the snackbar action is tapped, and the current screen is then popped.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.teldalor.pro.di.UserNotificationRuntime
import com.teldalor.pro.domain.model.AccountNotification
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator

import strings.AppStrings

private suspend fun deleteNotificationWithSnackbar(
    snackbarHostState: SnackbarHostState,
    runtime: UserNotificationRuntime,
    notification: AccountNotification,
    navigator: AppNavigator,
) {
    val result = snackbarHostState.showLatestSnackbar(
        message = AppStrings.ui_notification_delete_selected_arg0.format("1"),
        actionLabel = AppStrings.ui_delete,
        withDismissAction = true,
        duration = SnackbarDuration.Short,
    )
    // A dismissal or a timeout returns here, leaving the notification and the navigation
    // unchanged.
    if (result != SnackbarResult.ActionPerformed) return
    runtime.delete(listOf(notification.id))
    // Popping runs after the delete call returns, so the screen is left only once deletion has
    // been requested.
    navigator.pop()
}
