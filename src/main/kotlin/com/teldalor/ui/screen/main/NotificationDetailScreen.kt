/*
 * Navigation route that shows the detail view of one notification; as a data class, two routes
 * holding equal notifications compare equal.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.Composable
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.Notification

data class NotificationDetailScreen(
    val notification: Notification,
) : AppScreenRoute {
    @Composable
    override fun Content() {
        DeviceNotificationDetailContent(notification = notification)
    }
}
