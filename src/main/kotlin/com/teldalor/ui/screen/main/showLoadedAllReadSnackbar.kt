/*
 * Shows a short snackbar that has an action label and a dismiss button. Only if the user taps the
 * action does it mark the loaded notifications read, for whichever tab is in effect. The Local tab
 * uses the notification state, the Account tab uses the account runtime only when logged in, and
 * the Announcement tab uses the announcement runtime.
 */
package com.teldalor.ui.screen.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.teldalor.pro.di.AnnouncementRuntime
import com.teldalor.pro.di.UserNotificationRuntime
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.state.main.NotificationState

import strings.AppStrings

internal suspend fun NotificationScreen.showLoadedAllReadSnackbar(
    snackbarHostState: SnackbarHostState,
    effectiveTab: NotificationTab,
    notificationState: NotificationState,
    loggedIn: Boolean,
    accountRuntime: UserNotificationRuntime,
    announcementRuntime: AnnouncementRuntime
) {
    val result = snackbarHostState.showLatestSnackbar(
        message = AppStrings.ui_notification_loaded_all_read,
        actionLabel = AppStrings.ui_mark_read,
        withDismissAction = true,
        duration = SnackbarDuration.Short
    )
    // A dismissal or timeout gives a result other than ActionPerformed, so nothing is marked.
    if (result == SnackbarResult.ActionPerformed) {
        when (effectiveTab) {
            NotificationTab.Local -> notificationState.markAllAsRead()
            // When logged out, tapping the action on the Account tab has no effect.
            NotificationTab.Account -> if (loggedIn) accountRuntime.markAllLoadedRead()
            NotificationTab.Announcement -> announcementRuntime.markAllLoadedRead()
        }
    }
}
