/*
 * Asks the user to confirm marking one notification read or unread through a snackbar. The
 * markRead flag selects the message, the action label and the runtime call together. The snackbar
 * action must be tapped for anything to change.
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

private suspend fun toggleNotificationReadWithSnackbar(
    snackbarHostState: SnackbarHostState,
    markRead: Boolean,
    runtime: UserNotificationRuntime,
    notification: AccountNotification,
    navigator: AppNavigator,
) {
    val result = snackbarHostState.showLatestSnackbar(
        message = if (markRead) {
            AppStrings.ui_notification_mark_selected_read_arg0.format("1")
        } else {
            AppStrings.ui_notification_mark_selected_unread_arg0.format("1")
        },
        actionLabel = if (markRead) AppStrings.ui_mark_read else AppStrings.ui_mark_unread,
        withDismissAction = true,
        duration = SnackbarDuration.Short,
    )
    // A dismissal or a timeout changes neither the read state nor the navigation.
    if (result != SnackbarResult.ActionPerformed) return
    if (markRead) {
        runtime.markRead(listOf(notification.id))
    } else {
        runtime.markUnread(listOf(notification.id))
    }
    // Popping runs only after the chosen mark call returns.
    navigator.pop()
}
