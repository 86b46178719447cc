/*
 * Moves the selection from the account tab to the local tab once the user is logged out.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun NotificationScreen.resetAccountTabIfLoggedOut(loggedIn: Boolean) {
    // Runs on the first composition and again whenever the login state changes.
    LaunchedEffect(loggedIn) {
        if (!loggedIn && selectedTab == NotificationTab.Account) {
            selectedTab = NotificationTab.Local
        }
    }
}
