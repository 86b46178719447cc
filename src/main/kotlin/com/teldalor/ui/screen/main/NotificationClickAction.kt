/*
 * Handles a tap on a notification row. In selection mode the tap toggles the row's id in the
 * selected set, but only when the row is selectable. Outside selection mode it marks the row read
 * and then routes by metadata: permission reminders open permission settings, message-device
 * metadata opens a device message screen, and anything else goes to openLocalNotification.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState
import com.teldalor.notification.RequestNotificationFactory
import com.teldalor.notification.StartupPermissionReminderCoordinator
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.pushSafe
import com.teldalor.ui.screen.device.DeviceMessageScreen
import com.teldalor.ui.screen.settings.PermissionSettingsScreen
import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState

/** Toggles selection or marks read and opens the correct detail screen. */
internal class NotificationClickAction(private val isSelectable: Boolean, private val notification: Notification, private val notificationState: NotificationState, private val navigator: AppNavigator, private val selectionMode: MutableState<Boolean>, private val selectedNotifications: MutableState<Set<Long>>) : () -> Unit {
    /**
     * Selection mode is checked first, so a tap in that mode never marks the row read and never
     * navigates.
     */
    override fun invoke() {
        if (selectionMode.value) {
            // While selection mode is on, taps on rows that cannot be selected are ignored.
            if (isSelectable) {
                // Each toggle assigns a new set to the state. For example, with {1, 2} selected,
                // tapping 2 leaves {1} and tapping 3 gives {1, 2, 3}.
                selectedNotifications.value = if (selectedNotifications.value.contains(notification.id)) {
                    selectedNotifications.value - notification.id
                } else {
                    selectedNotifications.value + notification.id
                }
            }
        } else {
            if (!notification.isRead) {
                notificationState.markAsRead(notification.id)
            }
            // A reminder goes to settings even if its metadata also names a device for messages.
            if (RequestNotificationFactory.isPermissionReminderMetadata(notification.metadata)) {
                StartupPermissionReminderCoordinator.markReminderHandled()
                navigator.pushSafe(PermissionSettingsScreen())
            } else if (RequestNotificationFactory.messageDevice(notification.metadata) != null) {
                // The !! relies on the non-null check of the same metadata just above.
                val (deviceId, deviceName) = RequestNotificationFactory.messageDevice(notification.metadata)!!
                navigator.pushSafe(DeviceMessageScreen(deviceId, deviceName, null))
            } else {
                openLocalNotification(navigator, notification)
            }
        }
    }
}
