/*
 * Keeps the account notification runtime's status filter in line with the screen's read filter.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.teldalor.pro.di.UserNotificationRuntime

@Composable
internal fun NotificationScreen.refreshAccountFilter(
    loggedIn: Boolean,
    effectiveTab: NotificationTab,
    accountRuntime: UserNotificationRuntime,
) {
    // Restarts whenever the filter, login state or tab changes; nothing is set while logged out or
    // while another tab is shown.
    LaunchedEffect(readFilter, loggedIn, effectiveTab) {
        if (loggedIn && effectiveTab == NotificationTab.Account) {
            accountRuntime.setStatusFilter(readFilter.toAccountStatus())
        }
    }
}
