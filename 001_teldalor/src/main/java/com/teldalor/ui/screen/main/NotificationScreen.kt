package com.teldalor.ui.screen.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.teldalor.ui.navigation.AppScreenRoute

/**
 * Always renders the local notification screen; selectedTab is held as state but not read in
 * Content.
 */
class NotificationScreen(initialTab: NotificationTab = NotificationTab.Local) : AppScreenRoute {
    internal var selectedTab by mutableStateOf(initialTab)

    @Composable
    override fun Content() {
        LocalNotificationScreen().Content()
    }

    override val routeKey: String get() = super.routeKey
}
