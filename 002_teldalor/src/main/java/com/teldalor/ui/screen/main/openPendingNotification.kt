/*
 * Opens the notification named by a pending open request once the screen layout is resolved. It
 * looks the notification up, marks it read if needed, consumes the request, and then either
 * navigates to it or shows it in the split-pane detail view.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.MutableState

import com.teldalor.pro.domain.model.UnifiedNotificationKey
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.NotificationState

fun NotificationScreen.openPendingNotification(
    pendingOpenRequestId: String?,
    notificationState: NotificationState,
    navigator: AppNavigator,
    notificationLayoutResolvedState: MutableState<Boolean>,
    splitPaneActiveState: MutableState<Boolean>,
    detailKeyState: MutableState<UnifiedNotificationKey?>
) {
    // Returning here leaves the request unconsumed, so a later call can still open it once the
    // layout is known.
    if (!isLayoutResolved(notificationLayoutResolvedState)) return
    val requestId = pendingOpenRequestId ?: return
    val target = notificationState.findByRequestId(requestId) ?: return
    if (!target.isRead) {
        notificationState.markAsRead(target.id)
    }
    // The request is consumed only after a matching notification is found, so an unknown id stays
    // pending.
    notificationState.consumePendingOpenRequestId(requestId)
    if (target.shouldOpenLocalNotificationDirectly()) {
        openLocalNotification(navigator, target)
    } else {
        // In split-pane mode the Local tab is selected and the notification appears as its detail
        // instead of being navigated to.
        if (isSplitPaneActive(splitPaneActiveState)) {
            selectedTab = NotificationTab.Local
            setDetailKey(detailKeyState, UnifiedNotificationKey.Local(target.id))
        } else {
            openLocalNotification(navigator, target)
        }
    }
}
