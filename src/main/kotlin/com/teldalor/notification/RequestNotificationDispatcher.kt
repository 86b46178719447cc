package com.teldalor.notification

import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState
import java.awt.SystemTray
import java.awt.TrayIcon
import java.util.concurrent.atomic.AtomicLong

/**
 * Posts and withdraws the notifications of requests from other devices. While the app is in the
 * background a request is also shown as a tray message.
 */
object RequestNotificationDispatcher {
    private val lastId = AtomicLong()

    @Volatile
    var isAppInForeground: Boolean = false
        private set

    fun setAppInForeground(foreground: Boolean) {
        isAppInForeground = foreground
    }

    /**
     * A notification id that no earlier one in this run has taken.
     */
    fun nextId(): Long {
        val now = System.currentTimeMillis()
        return lastId.updateAndGet { maxOf(it + 1, now) }
    }

    /**
     * Adds [notification] to the list (replacing one with the same request id) and, in the
     * background, shows it in the system tray.
     */
    fun post(notificationState: NotificationState, notification: Notification) {
        val requestId = notification.metadata[RequestNotificationFactory.KEY_REQUEST_ID]
        requestId?.let { notificationState.findByRequestId(it) }?.let { notificationState.delete(it.id) }
        notificationState.upsert(notification)
        if (!isAppInForeground) showInTray(notification)
    }

    /**
     * Withdraws the notification of [requestId].
     */
    fun remove(notificationState: NotificationState, requestId: String) {
        notificationState.findByRequestId(requestId)?.let { notificationState.delete(it.id) }
    }

    private fun showInTray(notification: Notification) {
        runCatching {
            if (!SystemTray.isSupported()) return
            SystemTray.getSystemTray().trayIcons.firstOrNull()
                ?.displayMessage(notification.title, notification.text, TrayIcon.MessageType.INFO)
        }
    }
}
