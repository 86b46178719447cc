/*
 * Builds the drawer's contents from injected state. Four flags collected from DrawerState decide
 * which equipment entries appear, NotificationState supplies the unread count and TaskState the
 * task list, and both the count and the tasks are re-read only when their revision changes. Clicks
 * go to MainState, either to close the drawer or to push a screen. A task click instead sets
 * openTask, and the task dialog is drawn after the sheet while it is set.
 */
package com.teldalor.ui.screen.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.MenuOpen
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.bookmark.BookmarkDrawerSection
import com.teldalor.ui.components.dialog.TaskInfoDialogContainer
import com.teldalor.ui.components.drawer.AppDrawerDevice
import com.teldalor.ui.components.drawer.AppDrawerFileShare
import com.teldalor.ui.components.drawer.rememberAppDrawerFileShareUiState
import com.teldalor.ui.components.drawer.AppDrawerHeader
import com.teldalor.ui.components.drawer.AppDrawerTask
import com.teldalor.ui.components.drawer.AppDrawerItem
import com.teldalor.ui.components.drawer.ExitAppAction
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.device.DeviceScreen
import com.teldalor.ui.screen.network.NetworkManageScreen
import com.teldalor.ui.screen.settings.SettingsScreen
import com.teldalor.ui.screen.sync.SyncManageScreen
import com.teldalor.ui.screen.webrtc.WebRtcRoomManageScreen
import com.teldalor.ui.screen.task.TaskListScreen
import com.teldalor.ui.screen.task.TaskResultScreen
import com.teldalor.ui.state.main.DrawerState
import com.teldalor.ui.state.main.Task
import com.teldalor.ui.state.main.TaskState
import com.teldalor.ui.state.main.MainState
import com.teldalor.ui.state.main.NotificationState
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * The main window's navigation drawer: the running tasks (a task opens its dialog, the chevron the
 * task list), the link share section, the sections that Page settings switch on (devices, network, sync, WebRTC), then
 * Notifications (with the unread count), Toolbox, Settings and Exit, and last (with devices on)
 * connect by address.
 * Every entry pushes its screen onto the home stack through [MainState].
 */
@Composable
fun MainNavigationDrawer() {
    val mainState = koinInject<MainState>()
    val drawerState = koinInject<DrawerState>()
    val notificationState = koinInject<NotificationState>()
    // Each flag is a StateFlow collected here, so switching a page setting redraws the drawer at
    // once.
    val showDevice by drawerState.showDevice.collectAsState()
    val showNetwork by drawerState.showNetwork.collectAsState()
    val showSync by drawerState.showSync.collectAsState()
    val showWebRtc by drawerState.showWebRtc.collectAsState()
    val revision = notificationState.revision
    // Counted over the whole list; for example, 5 notifications with 2 read give 3.
    val unreadCount = remember(revision) { notificationState.notifications.count { !it.isRead } }
    val taskState = koinInject<TaskState>()
    val taskRevision = taskState.revision
    // The task list is cached until taskRevision changes.
    val tasks = remember(taskRevision) { taskState.tasks }
    // The task picked in the task section; while it is non-null, its info dialog is shown.
    var openTask by remember { mutableStateOf<Task?>(null) }

    // Fixed at 300 dp wide; the inner column scrolls, so the later sections stay reachable when
    // the window is short.
    ModalDrawerSheet(modifier = Modifier.width(300.dp).fillMaxHeight().testTag("main-drawer")) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 12.dp)) {
            AppDrawerHeader(title = AppStrings.app_name) {
                // The drawer's open state is held by MainState; this button only sets it to false.
                IconButton(onClick = { mainState.updateExpandDrawer(false) }, modifier = Modifier.testTag("drawer-close")) {
                    Icon(Icons.AutoMirrored.Filled.MenuOpen, contentDescription = AppStrings.ui_close_drawer)
                }
            }
            AppDrawerTask(
                tasks = tasks,
                onOpenTaskList = { mainState.pushScreen(TaskListScreen) },
                onTaskClick = { openTask = it },
            )
            // The file share section gets its own remembered UI state.
            AppDrawerFileShare(rememberAppDrawerFileShareUiState())
            // The equipment group and its divider appear only when at least one of the four flags
            // is on, so no empty heading is drawn.
            if (showDevice || showNetwork || showSync || showWebRtc) {
                AppDrawerItem(title = AppStrings.ui_equipment) {
                    if (showDevice) DrawerEntry("device", AppStrings.ui_device_management, Icons.Filled.Devices) {
                        mainState.pushScreen(DeviceScreen())
                    }
                    if (showNetwork) DrawerEntry("network", AppStrings.ui_network_management, Icons.Filled.Language) {
                        mainState.pushScreen(NetworkManageScreen())
                    }
                    if (showSync) DrawerEntry("sync", AppStrings.ui_synchronization_management, Icons.Filled.Sync) {
                        mainState.pushScreen(SyncManageScreen)
                    }
                    if (showWebRtc) DrawerEntry("webrtc", AppStrings.ui_cross_network_management, Icons.Filled.Link) {
                        mainState.pushScreen(WebRtcRoomManageScreen())
                    }
                }
                HorizontalDivider(Modifier.padding(horizontal = 16.dp))
            }
            BookmarkDrawerSection()
            HorizontalDivider(Modifier.padding(horizontal = 16.dp))
            AppDrawerItem(title = AppStrings.ui_drawer_more) {
                // At zero the badge slot is null and no badge is drawn; 12 unread shows 12.
                DrawerEntry(
                    "notifications", AppStrings.ui_notifications, Icons.Filled.Notifications,
                    badge = if (unreadCount > 0) ({ Badge { Text(unreadCount.toString()) } }) else null,
                ) { mainState.pushScreen(NotificationScreen()) }
                DrawerEntry("toolbox", AppStrings.ui_toolbox, Icons.Filled.Build) { mainState.pushScreen(ToolboxScreen()) }
                DrawerEntry("settings", AppStrings.ui_settings, Icons.Filled.Settings) { mainState.pushScreen(SettingsScreen()) }
                // ExitAppAction is passed as the click handler itself.
                DrawerEntry("exit", AppStrings.ui_exit, Icons.AutoMirrored.Filled.ExitToApp, onClick = ExitAppAction)
            }
            // Shown only with device management on, after every other section.
            if (showDevice) AppDrawerDevice()
        }
    }
    // Drawn outside the sheet's scrolling column. Going to the result clears openTask first, so
    // the dialog closes before the result screen is pushed.
    openTask?.let { task ->
        TaskInfoDialogContainer(
            task = task,
            onDismiss = { openTask = null },
            onToResult = {
                openTask = null
                mainState.pushScreen(TaskResultScreen(task))
            },
        )
    }
}

/**
 * Every entry is a NavigationDrawerItem that is never marked selected. Its test tag is drawer-
 * plus the tag, for example drawer-settings, and the icon has no content description because the
 * label already names the entry.
 */
@Composable
private fun DrawerEntry(
    tag: String,
    label: String,
    icon: ImageVector,
    badge: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    NavigationDrawerItem(
        label = { Text(label) },
        icon = { Icon(icon, contentDescription = null) },
        badge = badge,
        selected = false,
        onClick = onClick,
        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding).testTag("drawer-$tag"),
    )
}
