/*
 * Draws the notification tab row and the body of the two tabs that come from the account server.
 * NotificationTabRow turns the selected tab into an index and sends clicks back through onSelect,
 * so the caller keeps the selection. AccountNotificationTab refreshes one of two runtimes, chosen
 * by tab, when it enters or when the tab or the sign-in state changes, and again from the retry
 * button. Its body draws the signed-out state first; when signed in, only the Announcement tab
 * draws the collected list.
 */
package com.teldalor.ui.screen.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.pro.di.AnnouncementRuntime
import com.teldalor.pro.di.UserNotificationRuntime
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.components.status.StatusWidget
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * The row of notification tabs: Local, Account and Announcement.
 */
@Composable
internal fun NotificationTabRow(selected: NotificationTab, onSelect: (NotificationTab) -> Unit) {
    // The index comes from the enum ordinal, and the tabs below are drawn in
    // NotificationTab.entries order, so tab position and index agree whatever order the entries
    // are declared in.
    PrimaryTabRow(selectedTabIndex = selected.ordinal) {
        NotificationTab.entries.forEach { tab ->
            Tab(
                selected = tab == selected,
                onClick = { onSelect(tab) },
                text = { Text(tab.label()) },
                modifier = Modifier.testTag("notification-tab-${tab.name}"),
            )
        }
    }
}

/**
 * The when is an expression over the enum, so it must be exhaustive: adding a NotificationTab
 * entry will not compile until it gets a label here.
 */
private fun NotificationTab.label(): String = when (this) {
    NotificationTab.Local -> AppStrings.ui_local
    NotificationTab.Account -> AppStrings.ui_notification_tab_account
    NotificationTab.Announcement -> AppStrings.ui_notification_tab_announcement
}

/**
 * The Account or Announcement tab. Both come from the account server: signed out they show only
 * the signed-out state; signed in, the Announcement tab lists the server's announcements.
 */
@Composable
internal fun AccountNotificationTab(tab: NotificationTab, loggedIn: Boolean) {
    val navigator = LocalAppNavigator.currentOrThrow
    val accountRuntime = koinInject<UserNotificationRuntime>()
    val announcementRuntime = koinInject<AnnouncementRuntime>()
    // Collected as Compose state, so the list below recomposes whenever the runtime publishes new
    // announcements.
    val announcements by announcementRuntime.announcements.collectAsState()
    val scope = rememberCoroutineScope()
    // Account refreshes the account runtime; any other tab value, including Local if it were
    // passed, refreshes the announcements.
    val refresh: suspend () -> Unit = {
        if (tab == NotificationTab.Account) refreshAccount(accountRuntime) else refreshAnnouncements(announcementRuntime)
    }
    // The effect restarts when tab or loggedIn changes, cancelling a refresh still running; when
    // signed out it does nothing, so no server call is made.
    LaunchedEffect(tab, loggedIn) { if (loggedIn) refresh() }

    AppScaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.ui_notifications) },
                navigationIcon = { IconButton(onClick = { navigator.pop() }) { backIcon() } },
                actions = {
                    if (loggedIn) IconButton(onClick = { scope.launch { refresh() } }) { retryIcon() }
                },
            )
        },
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        // The signed-out check comes first, so either tab shows only the signed-out state until
        // sign-in.
        if (!loggedIn) {
            StatusWidget(
                title = AppStrings.ui_notification_account_signed_out,
                modifier = modifier.testTag("notification-signed-out"),
                visual = { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null) },
            )
        } else if (tab == NotificationTab.Announcement) {
            LazyColumn(modifier) {
                // Each announcement is a plain string shown as one list row, in the order the
                // runtime holds them.
                items(announcements) { ListItem(headlineContent = { Text(it) }) }
            }
        }
    }
}
