/*
 * Asks the runtime behind the selected notification tab to load more items.
 */
package com.teldalor.ui.screen.main

import com.teldalor.pro.di.AnnouncementRuntime
import com.teldalor.pro.di.UserNotificationRuntime

internal suspend fun loadMoreForTab(
    effectiveTab: NotificationTab,
    accountRuntime: UserNotificationRuntime,
    announcementRuntime: AnnouncementRuntime,
) {
    when (effectiveTab) {
        // The local tab has no runtime here, so loading more does nothing.
        NotificationTab.Local -> {
        }

        NotificationTab.Announcement -> announcementRuntime.loadMore()
        NotificationTab.Account -> accountRuntime.loadMore()
    }
}
