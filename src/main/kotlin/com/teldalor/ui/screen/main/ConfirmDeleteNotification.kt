/*
 * Asks for confirmation before deleting a single notification through a snackbar whose action
 * reads as delete, and only a tapped action deletes it and pops the navigator.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState

import strings.AppStrings

suspend fun confirmDeleteNotification(
    snackbarHostState: SnackbarHostState,
    notificationState: NotificationState,
    notification: Notification,
    navigator: AppNavigator
) {
    val result = snackbarHostState.showLatestSnackbar(
        message = AppStrings.ui_notification_delete_selected_arg0.format("1"),
        actionLabel = AppStrings.ui_delete,
        withDismissAction = true,
        duration = SnackbarDuration.Short
    )
    // Dismissal or a short timeout does nothing, so the notification and screen are left
    // unchanged.
    if (result == SnackbarResult.ActionPerformed) {
        notificationState.delete(notification.id)
        navigator.pop()
    }
}
