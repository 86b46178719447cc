/*
 * Shows the local notification list and holds the screen state that ties its rows, the selection
 * bar and the role dialog together. Content reads the list from NotificationState, keyed on its
 * revision. It keeps selection mode, the selected ids and the request awaiting a role in
 * remembered state. Each row gets a NotificationItem whose handlers are built from that state,
 * plus answer buttons when its request id matches a waiting connect, share or remote open request
 * in DeviceState. Approving a connect request only fills approving; the dialog's confirm then runs
 * connectRoleRequest in the screen's coroutine scope.
 */
package com.teldalor.ui.screen.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.notification.DeviceRequestAction
import com.teldalor.notification.DeviceShareRequestAction
import com.teldalor.notification.handleDeviceShareRequest
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.notification.handleDeviceRequest
import com.teldalor.ui.components.dialog.DeviceRoleSelectionDialog
import com.teldalor.ui.components.model.buildDeviceRoleOptionsUiState
import com.teldalor.ui.state.device.DeviceRoleState
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.launch
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.navigation.pushSafe
import com.teldalor.ui.notification.toRequestInfo
import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Opens the detail screen of a local notification.
 */
internal fun openLocalNotification(navigator: AppNavigator, notification: Notification) {
    // The new screen is built around the Notification object the caller passes and goes onto the
    // given navigator's stack through pushSafe.
    navigator.pushSafe(NotificationDetailScreen(notification))
}

/**
 * The local notifications, newest first. A tap opens one (marking it read); a long press starts
 * multi-select, whose bar marks the selection read or unread or deletes it. A device's waiting
 * connect request is answered in its row: approve (after picking a role) or decline; a waiting
 * share request: auto save, always ask or decline.
 */
class LocalNotificationScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val notificationState = koinInject<NotificationState>()
        val revision = notificationState.revision
        // The list is read from NotificationState only when revision changes, and other
        // recompositions reuse the cached list, so a change that does not bump revision is not
        // seen here.
        val notifications = remember(revision) { notificationState.notifications }
        // Selection mode and the selected ids live only in this composition, so leaving the screen
        // drops them; the set holds notification ids, matched against rows by notification.id.
        val selectionMode = remember { mutableStateOf(false) }
        val selectedNotifications = remember { mutableStateOf<Set<Long>>(emptySet()) }
        val pendingOpenRequestId by notificationState.pendingOpenRequestId.collectAsState()
        val deviceState = koinInject<DeviceState>()
        val database = koinInject<TeldaLorDatabase>()
        val roleState = koinInject<DeviceRoleState>()
        val fileShareState = koinInject<FileShareState>()
        val scope = rememberCoroutineScope()
        // While approving holds a request, the role dialog is shown for it; cancel and dismiss set
        // it back to null, and connectRoleRequest receives this same holder.
        val approving = remember { mutableStateOf<PendingRoleRequest?>(null) }
        var roleId by remember { mutableStateOf<Long?>(null) }
        // Confirm runs the connect in the screen's scope with the picked role id, or -1 when none
        // was picked; confirming before tapping any role sends -1.
        approving.value?.let { request ->
            DeviceRoleSelectionDialog(
                prompt = AppStrings.ui_choose_role_arg0.format(request.socketDevice.name),
                roleOptions = buildDeviceRoleOptionsUiState(roleState.roles),
                selectedRoleId = roleId,
                onRoleSelect = { roleId = it },
                onConfirm = { scope.launch { connectRoleRequest(request, database, deviceState, roleId ?: -1, approving) } },
                onCancel = { approving.value = null },
                onDismissRequest = { approving.value = null },
                emptyHint = AppStrings.ui_there_currently_no_available_roles_please_go_device_role,
            )
        }

        // Runs again each time the cached list instance changes, that is after a revision bump;
        // clearStaleSelection gets the list and both selection states before the ids are pruned.
        LaunchedEffect(notifications) {
            clearStaleSelection(notifications, selectionMode, selectedNotifications)
            // Drops ids of rows that are gone.
            val ids = notifications.map { it.id }.toSet()
            // Example: selected {3, 7} with only rows 3 and 5 left gives {3}.
            selectedNotifications.value = selectedNotifications.value.intersect(ids)
        }
        // Keyed on revision as well as the pending id, so the pending open is tried again whenever
        // the list changes, not only when a new id arrives.
        LaunchedEffect(pendingOpenRequestId, revision) {
            openPendingNotification(pendingOpenRequestId, notificationState, navigator)
        }

        // The selected set as of this composition; the title count, the bar's enabled flags and
        // forSelected all use this one snapshot.
        val selected = selectedNotifications.value
        // Applies an action to every selected id, then leaves selection mode and empties the set;
        // the loop runs over the captured snapshot, so clearing afterwards cannot cut it short.
        fun forSelected(action: (Long) -> Unit) {
            selected.forEach(action)
            selectionMode.value = false
            selectedNotifications.value = emptySet()
        }

        // In selection mode the bar shows the count, an exit button and the bulk actions;
        // otherwise it shows the title, back and mark all read.
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            if (selectionMode.value) AppStrings.ui_arg0_items_selected.format(selected.size.toString())
                            else AppStrings.ui_notifications
                        )
                    },
                    navigationIcon = {
                        if (selectionMode.value) {
                            // Leaves selection mode and drops the ids without changing any
                            // notification.
                            IconButton(onClick = {
                                selectionMode.value = false
                                selectedNotifications.value = emptySet()
                            }) { Icon(Icons.Filled.Close, contentDescription = AppStrings.ui_exit_selection) }
                        } else {
                            IconButton(onClick = { navigator.pop() }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = AppStrings.cd_back)
                            }
                        }
                    },
                    actions = {
                        if (selectionMode.value) {
                            // The three bulk actions are disabled while the set is empty, and each
                            // goes through forSelected, so a single tap also ends selection mode.
                            IconButton(
                                onClick = { forSelected(notificationState::markAsRead) },
                                enabled = selected.isNotEmpty(),
                                modifier = Modifier.testTag("selection-mark-read"),
                            ) { Icon(Icons.Filled.MarkEmailRead, contentDescription = AppStrings.ui_mark_read) }
                            IconButton(
                                onClick = { forSelected(notificationState::markAsUnread) },
                                enabled = selected.isNotEmpty(),
                                modifier = Modifier.testTag("selection-mark-unread"),
                            ) { Icon(Icons.Filled.MarkEmailUnread, contentDescription = AppStrings.ui_mark_unread) }
                            IconButton(
                                onClick = { forSelected(notificationState::delete) },
                                enabled = selected.isNotEmpty(),
                                modifier = Modifier.testTag("selection-delete"),
                            ) { Icon(Icons.Filled.Delete, contentDescription = AppStrings.ui_delete) }
                        } else {
                            // Enabled only while some row in the cached list is unread; with zero
                            // unread it is greyed out.
                            IconButton(
                                onClick = notificationState::markAllAsRead,
                                enabled = notifications.any { !it.isRead },
                                modifier = Modifier.testTag("mark-all-read"),
                            ) { Icon(Icons.Filled.DoneAll, contentDescription = AppStrings.ui_mark_all_read) }
                        }
                    },
                )
            },
        ) { padding ->
            GridList(
                modifier = Modifier.fillMaxSize().padding(padding),
                isEmpty = notifications.isEmpty(),
                emptyMessage = AppStrings.ui_no_notifications,
            ) {
                // Rows are keyed by notification id, so ids must be unique in the list; the key
                // also keeps each row's own menu state with the right notification when rows move.
                items(notifications, key = { it.id }) { notification ->
                    val requestInfo = notification.toRequestInfo()
                    // Device requests are answered in their rows, so they are not selectable.
                    val isSelectable = requestInfo == null
                    // A row gets at most one answer set: the connect request is looked up first,
                    // then the share transfer, then the remote open request, and the first match
                    // wins; no match leaves requestActions null.
                    NotificationItem(
                        notification = notification,
                        requestInfo = requestInfo,
                        selected = notification.id in selected,
                        selectionMode = selectionMode.value,
                        onClick = NotificationClickAction(
                            isSelectable, notification, notificationState, navigator, selectionMode, selectedNotifications,
                        ),
                        onLongClick = SelectNotificationAction(isSelectable, notification, selectionMode, selectedNotifications),
                        onMarkRead = MarkAsReadAction(notificationState, notification),
                        onMarkUnread = MarkAsUnreadAction(notificationState, notification),
                        onDelete = DeleteNotificationAction(notification, notificationState),
                        requestActions = deviceState.incomingRequest(requestInfo?.requestId.orEmpty())?.let { request ->
                            {
                                // Approve only opens the role dialog with an APPROVED request;
                                // nothing is sent until the dialog is confirmed.
                                Row {
                                    TextButton(
                                        onClick = { approving.value = PendingRoleRequest(request.socketDevice, DeviceConnectType.APPROVED) },
                                        modifier = Modifier.testTag("request-approve-${notification.id}"),
                                    ) { Text(AppStrings.ui_approve) }
                                    // Decline needs no role, so it calls handleDeviceRequest at
                                    // once with DECLINE_ROLE.
                                    TextButton(
                                        onClick = {
                                            scope.launch { handleDeviceRequest(request.socketDevice, DeviceRequestAction.DECLINE_ROLE, database, deviceState) }
                                        },
                                        modifier = Modifier.testTag("request-decline-${notification.id}"),
                                    ) { Text(AppStrings.ui_decline) }
                                }
                            }
                        } ?: deviceState.shareTransfer?.incomingShare(requestInfo?.requestId.orEmpty())?.let { sender ->
                            {
                                Row {
                                    // One button per action; the save location is read from the
                                    // share settings at click time, not when the row is drawn, and
                                    // each test tag joins the action name and notification id.
                                    listOf(
                                        DeviceShareRequestAction.AutoSave to AppStrings.ui_auto_save,
                                        DeviceShareRequestAction.AlwaysAsk to AppStrings.ui_always_ask,
                                        DeviceShareRequestAction.DeclineRequest to AppStrings.ui_decline,
                                    ).forEach { (action, label) ->
                                        TextButton(
                                            onClick = {
                                                scope.launch { handleDeviceShareRequest(sender, action, database, deviceState, fileShareState.settings.saveFileLocation) }
                                            },
                                            modifier = Modifier.testTag("share-${action.name}-${notification.id}"),
                                        ) { Text(label) }
                                    }
                                }
                            }
                        } ?: deviceState.remoteOpenRequests.firstOrNull { it.requestId == requestInfo?.requestId }?.let { request ->
                            {
                                Row {
                                    // runCatching keeps an exception from approveRemoteOpen inside
                                    // this launch; its result is not checked.
                                    TextButton(onClick = { scope.launch { runCatching { deviceState.approveRemoteOpen(request) } } }) {
                                        Text(AppStrings.ui_approve)
                                    }
                                    // Decline is a plain call, not launched in the scope.
                                    TextButton(onClick = { deviceState.declineRemoteOpen(request) }) { Text(AppStrings.ui_decline) }
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}
