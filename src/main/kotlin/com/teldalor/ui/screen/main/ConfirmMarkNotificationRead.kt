/*
 * Confirms marking one notification read or unread through a snackbar, with markRead choosing the
 * message and the action label, and only a tapped action applies the change and pops the
 * navigator.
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

suspend fun confirmMarkNotificationRead(
    snackbarHostState: SnackbarHostState,
    markRead: Boolean,
    notificationState: NotificationState,
    notification: Notification,
    navigator: AppNavigator
) {
    val result = snackbarHostState.showLatestSnackbar(
        message = if (markRead) {
            // Both messages take the count "1" since a single notification is handled.
            AppStrings.ui_notification_mark_selected_read_arg0.format("1")
        } else {
            AppStrings.ui_notification_mark_selected_unread_arg0.format("1")
        },
        actionLabel = if (markRead) AppStrings.ui_mark_read else AppStrings.ui_mark_unread,
        withDismissAction = true,
        duration = SnackbarDuration.Short
    )
    // A dismissed or timed-out snackbar leaves the read state and the screen as they were.
    if (result == SnackbarResult.ActionPerformed) {
        // The same markRead flag chose the text above, so the applied change matches what was
        // shown.
        if (markRead) {
            notificationState.markAsRead(notification.id)
        } else {
            notificationState.markAsUnread(notification.id)
        }
        navigator.pop()
    }
}
