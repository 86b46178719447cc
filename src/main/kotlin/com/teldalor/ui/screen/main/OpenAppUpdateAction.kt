package com.teldalor.ui.screen.main

import com.teldalor.openUrl
import com.teldalor.notification.RequestNotificationFactory
import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState

/** Marks the notification as read and opens its app update link, if any. */
internal class OpenAppUpdateAction(private val notification: Notification, private val notificationState: NotificationState) : () -> Unit {
    override fun invoke() {
        // The notification is marked read even when it has no usable link.
        if (!notification.isRead) notificationState.markAsRead(notification.id)
        // A null link opens nothing.
        RequestNotificationFactory.appUpdateHttpLink(notification.metadata)?.let(::openUrl)
    }
}
