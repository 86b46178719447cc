/*
 * Refreshes announcements through the runtime, passing true as its only argument.
 */
package com.teldalor

import com.teldalor.pro.di.AnnouncementRuntime

internal suspend fun refreshAnnouncements(announcementRuntime: AnnouncementRuntime) {
    announcementRuntime.refresh(true)
}
