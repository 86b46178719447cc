/*
 * Builds one row of a lazy notification list. invoke looks up the notification at the index and
 * derives whether it is a request (it is one when toRequestInfo returns non-null). It then passes
 * NotificationItem the notification and a set of remembered callbacks. The selection set, the
 * selection-mode flag and the two pending prompts are MutableState objects supplied by the caller,
 * so changes made from one row reach the other rows and the prompt UI. Device actions launch in
 * the given scope, and each one calls its handler, clears its pending prompt and pops navigation,
 * in that order.
 */
package com.teldalor.ui.screen.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.notification.DeviceRequestAction
import com.teldalor.notification.DeviceShareRequestAction
import com.teldalor.notification.handleDeviceRequest
import com.teldalor.notification.handleDeviceShareRequest
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.notification.toRequestInfo
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.Notification
import com.teldalor.ui.state.main.NotificationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of one row in the notification list; request notifications cannot be selected.
internal class LocalNotificationItemContent(
        private val items: List<Notification>,
        private val notificationState: NotificationState,
        private val navigator: AppNavigator,
        private val deviceState: DeviceState,
        private val scope: CoroutineScope,
        private val database: TeldaLorDatabase,
        private val fileShareState: FileShareState,
        private val selectedNotifications: MutableState<Set<String>>,
        private val selectionMode: MutableState<Boolean>,
        private val pendingRoleRequest: MutableState<PendingRoleRequest?>,
        private val pendingShareAutoApprove: MutableState<PendingShareAutoApprove?>
) {
    /**
     * The list calls this once per visible index. The index must lie within items, or the lookup
     * throws.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val notification = items[index]
        val requestInfo = notification.toRequestInfo()
        // Only plain notifications, which have no request info, can join a multi-selection.
        // Request rows always open instead of toggling.
        val isSelectable = requestInfo == null
        // Reading both states' values during composition makes the row recompose when the
        // selection set or the mode changes.
        val isSelected = selectedNotifications.value.contains(notification.id)
        val isSelectionMode = selectionMode.value
        // selectionMode is not a remember key. It is read through .value when the click happens,
        // so the lambda always sees the current mode without being rebuilt.
        val onToggle = remember<() -> Unit>(isSelectable, notification, notificationState, navigator) {
            {
                // Example with selection mode on and a selection of {a}: tapping row a gives {}
                // and tapping row b gives {a, b}.
                if (isSelectable && selectionMode.value) {
                    val selected = selectedNotifications.value
                    // A new Set is assigned instead of mutating the old one, so the MutableState
                    // registers a change and triggers recomposition.
                    selectedNotifications.value =
                            if (notification.id in selected) selected - notification.id
                            else selected + notification.id
                } else {
                    // This branch runs for request rows, and for any row when selection mode is
                    // off. It opens the notification with the navigator.
                    notificationState.openNotification(notification, navigator)
                }
            }
        }

        // This turns selection mode on and adds the row. For request rows it does nothing. Because
        // the value is a Set, calling it again on an already selected row keeps a single entry.
        val onSelect = remember<() -> Unit>(isSelectable, notification) {
            {
                if (isSelectable) {
                    selectionMode.value = true
                    selectedNotifications.value = selectedNotifications.value
                        .plus(notification.id)
                }
            }
        }

        // Unlike onToggle, this uses the openNotification call that takes no navigator.
        val onOpen = remember<() -> Unit>(notificationState, notification) {
            { notificationState.openNotification(notification) }
        }

        val onDismiss = remember<() -> Unit>(notificationState, notification) {
            { notificationState.dismissNotification(notification) }
        }

        val onDelete = remember<() -> Unit>(notification, notificationState) {
            { notificationState.deleteNotification(notification) }
        }

        val onReply = remember<() -> Unit>(notification, notificationState, navigator) {
            {
                val request = notification.toRequestInfo()
                // The id stored in the notification's data map wins, and the request's deviceId is
                // only a fallback. If both are missing, the route receives a null deviceId.
                val deviceId = notification.data["deviceId"] ?: request?.deviceId
                // The notification is marked read before navigating, so it counts as read even
                // though this row leaves the screen.
                notificationState.markRead(notification)
                navigator.navigate(
                    route = Route.Message(deviceId = deviceId, openAttachmentPicker = false)
                )
            }
        }

        val onShare = remember<() -> Unit>(notification, notificationState) {
            { notificationState.deleteNotification(notification) }
        }

        // The action is typed Any so that both DeviceRequestAction and DeviceShareRequestAction
        // values can flow through one callback. The when has no else branch, so any other value
        // launches nothing.
        val onDevice = remember<(SocketDevice, Any) -> Unit>(
                deviceState,
                navigator,
                scope,
                database,
                fileShareState,
        ) {
            { device, action ->
                when (action) {
                    // The state is cleared and the screen popped inside the launched coroutine,
                    // after handleDeviceRequest returns. The prompt therefore stays set while the
                    // request is handled.
                    DeviceRequestAction.DECLINE_ROLE ->
                            scope.launch {
                                handleDeviceRequest(
                                        device,
                                        DeviceRequestAction.DECLINE_ROLE,
                                        database,
                                        deviceState,
                                )
                                pendingRoleRequest.value = null
                                navigator.pop()
                            }
                    // This follows the same handler, clear, pop sequence as the decline branch,
                    // only with ACCEPT_ROLE.
                    DeviceRequestAction.ACCEPT_ROLE ->
                            scope.launch {
                                handleDeviceRequest(
                                        device,
                                        DeviceRequestAction.ACCEPT_ROLE,
                                        database,
                                        deviceState,
                                )
                                pendingRoleRequest.value = null
                                navigator.pop()
                            }
                    // AUTO_APPROVE also clears pendingRoleRequest, not pendingShareAutoApprove,
                    // because it is a role action.
                    DeviceRequestAction.AUTO_APPROVE ->
                            scope.launch {
                                handleDeviceRequest(
                                        device,
                                        DeviceRequestAction.AUTO_APPROVE,
                                        database,
                                        deviceState,
                                )
                                pendingRoleRequest.value = null
                                navigator.pop()
                            }
                    // Auto-save goes through the shared helper, which performs the same handler,
                    // clear, pop steps for share requests.
                    DeviceShareRequestAction.AutoSave ->
                            scope.launch {
                                autoSaveShareRequest(
                                        device,
                                        database,
                                        deviceState,
                                        fileShareState.settings.saveFileLocation,
                                        navigator,
                                        pendingShareAutoApprove,
                                )
                            }
                    // Every share action receives the configured save location, including
                    // AlwaysAsk and DeclineRequest. It is read from fileShareState.settings when
                    // the coroutine runs.
                    DeviceShareRequestAction.AlwaysAsk ->
                            scope.launch {
                                handleDeviceShareRequest(
                                        device,
                                        DeviceShareRequestAction.AlwaysAsk,
                                        database,
                                        deviceState,
                                        fileShareState.settings.saveFileLocation,
                                )
                                pendingShareAutoApprove.value = null
                                navigator.pop()
                            }
                    // A declined share still clears pendingShareAutoApprove and pops, exactly like
                    // the accepting branches.
                    DeviceShareRequestAction.DeclineRequest ->
                            scope.launch {
                                handleDeviceShareRequest(
                                        device,
                                        DeviceShareRequestAction.DeclineRequest,
                                        database,
                                        deviceState,
                                        fileShareState.settings.saveFileLocation,
                                )
                                pendingShareAutoApprove.value = null
                                navigator.pop()
                            }
                }
            }
        }

        // The callbacks are passed by position, so this order must match NotificationItem's
        // parameter list.
        NotificationItem(
                notification,
                requestInfo,
                isSelected,
                isSelectionMode,
                onToggle,
                onSelect,
                onOpen,
                onDismiss,
                onDelete,
                onReply,
                onShare,
                onDevice,
        )
    }
}
