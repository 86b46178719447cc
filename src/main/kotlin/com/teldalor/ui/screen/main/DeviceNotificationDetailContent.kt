/*
 * Shows one local notification in full: title, time, the requesting device when there is one,
 * selectable body text, and buttons that appear only for certain metadata. The copy shown is
 * looked up by id in NotificationState and looked up again whenever the state's revision changes,
 * so the read icon follows changes made elsewhere. The read toggle and delete run in this
 * composition's coroutine scope, and each hands the snackbar host, the state, the current copy and
 * the navigator to a confirm helper.
 */
package com.teldalor.ui.screen.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.extensions.timestampToYMDHM
import com.teldalor.notification.RequestNotificationFactory
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.notification.toRequestInfo
import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * One local notification in full. Mark read or unread and delete ask for a snackbar confirmation,
 * then the screen closes.
 */
@Composable
internal fun DeviceNotificationDetailContent(notification: Notification) {
    val navigator = LocalAppNavigator.currentOrThrow
    val notificationState = koinInject<NotificationState>()
    // Used only as the key below: a new revision makes the remembered lookup run again.
    val revision = notificationState.revision
    // The stored copy, so the read state shown is the current one.
    val current = remember(revision) {
        // If no stored entry has this id, for example just after it was deleted, the notification
        // passed in is shown instead, so the screen never goes blank.
        notificationState.notifications.firstOrNull { it.id == notification.id } ?: notification
    }
    // Remembered so a pending confirmation survives recomposition; the same instance goes to
    // SnackbarHost and to both confirm helpers.
    val snackbarHostState = remember { SnackbarHostState() }
    // The scope is cancelled when the screen leaves composition, which also ends any confirmation
    // still waiting.
    val scope = rememberCoroutineScope()
    AppScaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.ui_notification_details) },
                navigationIcon = {
                    IconButton(onClick = { navigator.pop() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = AppStrings.cd_back)
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            scope.launch {
                                // The target state is the opposite of the current one: a read
                                // notification passes false (mark unread), an unread one passes
                                // true.
                                confirmMarkNotificationRead(snackbarHostState, !current.isRead, notificationState, current, navigator)
                            }
                        },
                        modifier = Modifier.testTag("detail-toggle-read"),
                    ) {
                        // The icon shows the action the button will take, not the current state:
                        // read shows mark-unread.
                        if (current.isRead) {
                            Icon(Icons.Filled.MarkEmailUnread, contentDescription = AppStrings.ui_mark_unread)
                        } else {
                            Icon(Icons.Filled.MarkEmailRead, contentDescription = AppStrings.ui_mark_read)
                        }
                    }
                    IconButton(
                        onClick = {
                            scope.launch { confirmDeleteNotification(snackbarHostState, notificationState, current, navigator) }
                        },
                        modifier = Modifier.testTag("detail-delete"),
                    ) { Icon(Icons.Filled.Delete, contentDescription = AppStrings.ui_delete) }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(current.title, style = MaterialTheme.typography.titleLarge)
            Text(
                current.timestamp.timestampToYMDHM(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The device line is added only when the notification converts to request info;
            // otherwise it is left out.
            current.toRequestInfo()?.let {
                Text(AppStrings.ui_notification_device_arg0.format(it.deviceName))
            }
            // The body can be selected and copied.
            SelectionContainer { Text(current.text, style = MaterialTheme.typography.bodyMedium) }
            // The link button appears only when the metadata yields an app-update HTTP link.
            if (RequestNotificationFactory.appUpdateHttpLink(current.metadata) != null) {
                Button(onClick = OpenAppUpdateAction(current, notificationState)) { Text(AppStrings.ui_open_link) }
            }
            // The settings button appears only for permission-reminder metadata; its action also
            // gets the navigator, unlike the update action.
            if (RequestNotificationFactory.isPermissionReminderMetadata(current.metadata)) {
                Button(onClick = OpenPermissionSettingsAction(current, notificationState, navigator)) {
                    Text(AppStrings.ui_open_permission_settings)
                }
            }
        }
    }
}
