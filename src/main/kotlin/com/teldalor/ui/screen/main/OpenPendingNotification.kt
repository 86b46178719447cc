package com.teldalor.ui.screen.main

import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.NotificationState

/**
 * Opens the notification matching a pending open request id, marking it read and consuming the request.
 */
internal fun openPendingNotification(
    pendingOpenRequestId: String?,
    notificationState: NotificationState,
    navigator: AppNavigator,
) {
    // A null id means there is no pending request, so nothing is marked, consumed or opened.
    val requestId = pendingOpenRequestId ?: return
    // An unknown id returns early and leaves the request unconsumed, so a later call can still
    // match it.
    val target = notificationState.findByRequestId(requestId) ?: return
    if (!target.isRead) notificationState.markAsRead(target.id)
    notificationState.consumePendingOpenRequestId(requestId)
    openLocalNotification(navigator, target)
}
