/*
 * Names the three notification tabs: local, account and announcement.
 */
package com.teldalor.ui.screen.main

enum class NotificationTab {
    Local,
    Account,
    Announcement
}
