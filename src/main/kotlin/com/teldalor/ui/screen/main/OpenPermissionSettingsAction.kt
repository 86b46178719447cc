/*
 * Handles the permission-settings action on a reminder. It marks the reminder handled, marks the
 * notification read if it is unread, and then opens the permission settings screen.
 */
package com.teldalor.ui.screen.main

import com.teldalor.notification.StartupPermissionReminderCoordinator
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.pushSafe
import com.teldalor.ui.screen.settings.PermissionSettingsScreen
import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState

/** Marks the permission reminder handled and opens permission settings. */
internal class OpenPermissionSettingsAction(private val notification: Notification, private val notificationState: NotificationState, private val navigator: AppNavigator) : () -> Unit {
    override fun invoke() {
        // This step runs whatever the read state is, just as the delete and click actions do for
        // reminders.
        StartupPermissionReminderCoordinator.markReminderHandled()
        if (!notification.isRead) {
            notificationState.markAsRead(notification.id)
        }
        navigator.pushSafe(PermissionSettingsScreen())
    }
}
