/*
 * Function object that, when invoked, marks one notification as unread in NotificationState by its
 * id.
 */
package com.teldalor.ui.screen.main

import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState

/** Marks the current notification as unread. */
internal class MarkAsUnreadAction(private val notificationState: NotificationState, private val notification: Notification) : () -> Unit {
    /**
     * Calls markAsUnread without checking isRead first.
     */
    override fun invoke() {
        notificationState.markAsUnread(notification.id)
    }
}
