/*
 * Deletes one notification when invoked. A permission reminder with a non-blank request_id is
 * removed through RequestNotificationDispatcher by that id; every other notification is deleted
 * from NotificationState by its own id.
 */
package com.teldalor.ui.screen.main

import com.teldalor.notification.RequestNotificationDispatcher
import com.teldalor.notification.RequestNotificationFactory
import com.teldalor.notification.StartupPermissionReminderCoordinator
import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState

/** Deletes a notification, removing permission reminders by their request id when one is present. */
internal class DeleteNotificationAction(private val notification: Notification, private val notificationState: NotificationState) : () -> Unit {
    override fun invoke() {
        // Set to true only when the reminder was removed by its request id; in every other case
        // the code below deletes by notification id instead.
        val deletedByRequest = if (RequestNotificationFactory.isPermissionReminderMetadata(notification.metadata)) {
            // Every permission reminder is marked handled, including those that have no usable
            // request id.
            StartupPermissionReminderCoordinator.markReminderHandled()
            // A missing key gives null, which becomes an empty string. A whitespace-only id such
            // as " " trims to "", so it also leads to deletion by notification id.
            val requestId =
                (notification.metadata["request_id"] as String?)
                    ?.trim()
                    .orEmpty()
            if (requestId.isNotEmpty()) {
                RequestNotificationDispatcher.remove(notificationState, requestId)
                true
            } else {
                false
            }
        } else {
            false
        }
        // Exactly one of the two removal paths runs on each call.
        if (!deletedByRequest) notificationState.delete(notification.id)
    }
}
