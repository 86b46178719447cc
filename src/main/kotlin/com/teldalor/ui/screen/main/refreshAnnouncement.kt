/*
 * Refreshes the announcement runtime with force set to true.
 */
package com.teldalor.ui.screen.main

import com.teldalor.pro.di.AnnouncementRuntime

private suspend fun refreshAnnouncement(announcementRuntime: AnnouncementRuntime) {
    announcementRuntime.refresh(force = true)
}
