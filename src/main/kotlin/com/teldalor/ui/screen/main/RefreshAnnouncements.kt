/*
 * Refreshes the announcement runtime with skeleton placeholders shown.
 */
package com.teldalor.ui.screen.main

import com.teldalor.pro.di.AnnouncementRuntime

internal suspend fun refreshAnnouncements(announcementRuntime: AnnouncementRuntime) {
    announcementRuntime.refresh(showSkeleton = true)
}
