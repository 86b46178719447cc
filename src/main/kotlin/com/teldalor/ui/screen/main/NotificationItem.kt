/*
 * Draws one notification as a ListItem whose click and long press go straight to the caller, so
 * selecting and opening stay with the screen. The leading slot, the trailing menu and the font
 * weight follow three inputs: selectionMode, whether requestInfo is present, and
 * notification.isRead. The only state kept here is whether the row's menu is open.
 */
package com.teldalor.ui.screen.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.teldalor.extensions.timestampToYMDHM
import com.teldalor.ui.notification.RequestNotificationInfo
import com.teldalor.ui.state.main.Notification
import strings.AppStrings

/**
 * One notification row: unread dot, title, text and time; a check box in selection mode, else a
 * menu to mark it read or unread or delete it. [requestActions] are a request's answers, under its text.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NotificationItem(
    notification: Notification,
    requestInfo: RequestNotificationInfo?,
    selected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onMarkRead: () -> Unit,
    onMarkUnread: () -> Unit,
    onDelete: () -> Unit,
    requestActions: (@Composable () -> Unit)? = null,
) {
    // Per row; closed again by each menu choice and by dismissing the menu.
    var menuOpen by remember { mutableStateOf(false) }
    ListItem(
        modifier = Modifier
            .testTag("notification-${notification.id}")
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        leadingContent = {
            if (selectionMode && requestInfo == null) {
                // Request rows never show a check box, even in selection mode. onCheckedChange is
                // null, so the box only reflects selected, and the row's click does any toggling.
                Checkbox(checked = selected, onCheckedChange = null)
            } else {
                // An 8 dp dot: primary while unread, surfaceVariant once read.
                Box(
                    Modifier
                        .size(8.dp)
                        .background(
                            if (notification.isRead) MaterialTheme.colorScheme.surfaceVariant
                            else MaterialTheme.colorScheme.primary,
                            CircleShape,
                        )
                )
            }
        },
        headlineContent = {
            Text(
                notification.title,
                fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        supportingContent = {
            Column {
            // For a request, the device line comes first and counts toward the two-line limit, so
            // only the first line of the text fits after it.
            Text(
                requestInfo?.let { AppStrings.ui_notification_device_arg0.format(it.deviceName) + "\n" }.orEmpty() +
                    notification.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Answer buttons, if any, sit below the text in the same column.
            requestActions?.invoke()
            }
        },
        overlineContent = { Text(notification.timestamp.timestampToYMDHM()) },
        trailingContent = {
            if (!selectionMode) {
                // The menu is hidden in selection mode, so only the bar's bulk actions apply
                // there.
                Box {
                    IconButton(onClick = { menuOpen = true }, modifier = Modifier.testTag("notification-menu-${notification.id}")) {
                        Icon(Icons.Filled.MoreVert, contentDescription = AppStrings.ui_more)
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // A single entry toggles read state: its label and its callback both
                        // follow isRead, so a read row shows mark unread and calls onMarkUnread.
                        DropdownMenuItem(
                            text = { Text(if (notification.isRead) AppStrings.ui_mark_unread else AppStrings.ui_mark_read) },
                            onClick = {
                                menuOpen = false
                                if (notification.isRead) onMarkUnread() else onMarkRead()
                            },
                        )
                        // The menu is closed before onDelete runs.
                        DropdownMenuItem(
                            text = { Text(AppStrings.ui_delete) },
                            onClick = {
                                menuOpen = false
                                onDelete()
                            },
                        )
                    }
                }
            }
        },
    )
}
