/*
 * Shows a tab row above a content area. The selected tab is Compose state, so picking a tab
 * redraws the area below with the local notification screen or an account tab that receives the
 * login flag.
 */
package com.teldalor.ui.screen.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.teldalor.isProAuthenticated
import com.teldalor.ui.navigation.AppScreenRoute

/**
 * The notification tabs: Local renders the local notification screen; Account and Announcement
 * render the account server's tabs, which show their signed-out state without an account.
 */
class NotificationScreen(initialTab: NotificationTab = NotificationTab.Local) : AppScreenRoute {
    /**
     * Kept in Compose state so assigning it from the tab row triggers recomposition.
     */
    internal var selectedTab by mutableStateOf(initialTab)

    @Composable
    override fun Content() {
        val loggedIn = isProAuthenticated()
        // Called before the tab row and content read selectedTab.
        resetAccountTabIfLoggedOut(loggedIn)
        Column(Modifier.fillMaxSize()) {
            NotificationTabRow(selectedTab, onSelect = { selectedTab = it })
            // weight(1f) gives this area all the height left below the tab row.
            Box(Modifier.weight(1f)) {
                when (val tab = selectedTab) {
                    NotificationTab.Local -> LocalNotificationScreen().Content()
                    else -> AccountNotificationTab(tab, loggedIn)
                }
            }
        }
    }

    override val routeKey: String get() = super.routeKey
}
