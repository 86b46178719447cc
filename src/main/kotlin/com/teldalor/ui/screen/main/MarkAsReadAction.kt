/*
 * Function object that, when invoked, marks one notification as read in NotificationState by its
 * id.
 */
package com.teldalor.ui.screen.main

import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState

/** Marks the current notification as read. */
internal class MarkAsReadAction(private val notificationState: NotificationState, private val notification: Notification) : () -> Unit {
    /**
     * Calls markAsRead without checking isRead first.
     */
    override fun invoke() {
        notificationState.markAsRead(notification.id)
    }
}
