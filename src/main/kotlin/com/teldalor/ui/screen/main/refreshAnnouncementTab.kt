/*
 * Force-refreshes announcements, but only while the Announcement tab is the effective tab.
 */
package com.teldalor.ui.screen.main

import com.teldalor.pro.di.AnnouncementRuntime

private suspend fun refreshAnnouncementTab(
    effectiveTab: NotificationTab,
    announcementRuntime: AnnouncementRuntime
) {
    if (effectiveTab == NotificationTab.Announcement) {
        announcementRuntime.refresh(force = true)
    }
}
