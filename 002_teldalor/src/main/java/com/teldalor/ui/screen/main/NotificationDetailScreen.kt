/*
 * Navigation route that shows the detail view for a single notification of one of three kinds and
 * picks the matching content composable.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.Composable
import com.teldalor.pro.domain.model.AccountNotification
import com.teldalor.pro.domain.model.Announcement
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.Notification

data class NotificationDetailScreen(
    val notification: Notification? = null,
    val accountNotification: AccountNotification? = null,
    val announcement: Announcement? = null,
) : AppScreenRoute {
    init {
        // Construction throws IllegalArgumentException unless exactly one argument is non-null;
        // for example, passing both notification and announcement gives a count of 2 and fails.
        require(listOfNotNull(notification, accountNotification, announcement).size == 1) {
            "NotificationDetailScreen requires exactly one of notification, accountNotification, or announcement"
        }
    }

    @Composable
    override fun Content() {
        // The branches are checked as announcement, then account, then device; because init allows
        // only one non-null value, at most one branch can match.
        when {
            announcement != null -> AnnouncementDetailContent(notification = announcement)
            accountNotification != null -> AccountNotificationDetailContent(notification = accountNotification)
            notification != null -> DeviceNotificationDetailContent(notification = notification)
        }
    }
}
