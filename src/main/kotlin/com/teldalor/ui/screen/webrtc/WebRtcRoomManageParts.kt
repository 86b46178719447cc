/*
 * Builds the pieces of the WebRTC room list: delete-confirmation texts, one row per room, a
 * batch-action bottom bar, a filter bottom sheet, and plain predicates for filtering rooms. The
 * composables hold no list state of their own. The caller passes in selection, filter and
 * connection values, and each user action comes back through a callback. Selection mode changes
 * what a row shows: the overflow menu gives way to a select toggle, and the bottom bar then acts
 * on the chosen rooms. Search matching trims the keyword and compares it, ignoring case, against
 * several room fields.
 */
package com.teldalor.ui.screen.webrtc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.teldalor.data.main.webrtc.WebRtcRoomProfile
import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.data.main.webrtc.isBusy
import com.teldalor.data.main.webrtc.matchesActiveConfig
import com.teldalor.service.webrtc.models.WebRtcConfig
import com.teldalor.service.webrtc.models.WebRtcConnectionStatus
import com.teldalor.service.webrtc.models.toRoomDisplayLabel
import com.teldalor.ui.components.filter.FilterOptionChip
import com.teldalor.ui.components.filter.FilterSectionCard
import com.teldalor.ui.components.filter.FilterSheetFrame

import strings.AppStrings

/*
 * WebRTC 信令房间管理页。
 *
 * 负责房间搜索、列表展示、连接状态标记和批量选择的列表辅助逻辑。
 */

/** 以列表形式保存和恢复房间键集合。 */
internal val WebRtcRoomKeySetSaver = listSaver<Set<String>, String>(
    save = { it.toList() },
    restore = { values -> values.toSet() },
)

/**
 * Puts the room name into the localized delete prompt with String.format, so the template decides
 * where the name appears.
 */
fun webRtcRoomDeleteConfirmMessage(name: String): String =
    AppStrings.dialog_delete_named_item.format(name)

/**
 * The count is turned into a string before formatting, so the template's placeholder receives
 * text. For example, three selected rooms insert "3".
 */
fun webRtcRoomBatchDeleteConfirmMessage(count: Int): String =
    AppStrings.ui_you_sure_you_want_delete_selected_arg0_rooms.format(count.toString())

/**
 * This is a getter, so each access reads AppStrings again instead of keeping the value captured at
 * initialization.
 */
val webRtcRoomDeleteActionLabel: String
    get() = AppStrings.android_action_delete

/**
 * Two flags play different parts here. isActiveRoom drives the status label, the colors and the
 * online-device count. isConnectedRoom decides which overflow-menu actions appear. Every action
 * goes out through a callback, and the row itself only remembers whether its menu is open.
 */
@Composable
internal fun WebRtcRoomListContent(
    room: WebRtcRoomProfile,
    isSelected: Boolean,
    selectionMode: Boolean,
    connectionStatus: WebRtcConnectionStatus,
    isActiveRoom: Boolean,
    isConnectedRoom: Boolean,
    deviceCount: Int,
    lastError: String,
    onSelectionToggle: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onTogglePinned: () -> Unit,
    onOpenDevices: () -> Unit,
    onDisconnect: () -> Unit,
    onClick: () -> Unit
) {
    // The status label is picked in priority order. The active room shows its live connection
    // status. Any other room with an invalid room ID shows the configuration-exception text.
    // Everything else reads as not connected. For example, an inactive room whose roomIdValid is
    // false shows the exception text, not "not connected".
    val statusLabel = when {
        isActiveRoom -> connectionStatus.toRoomDisplayLabel()
        !room.roomIdValid -> AppStrings.ui_configuration_exception
        else -> AppStrings.ui_not_connected
    }
    // Selection is checked before the active state, so a selected room that is also active is
    // drawn in tertiary colors, not secondary ones.
    val containerColor = when {
        isSelected -> MaterialTheme.colorScheme.tertiaryContainer
        isActiveRoom -> MaterialTheme.colorScheme.secondaryContainer
        else -> MaterialTheme.colorScheme.surface
    }
    val headlineColor = when {
        isSelected -> MaterialTheme.colorScheme.onTertiaryContainer
        isActiveRoom -> MaterialTheme.colorScheme.onSecondaryContainer
        else -> MaterialTheme.colorScheme.onSurface
    }
    // The supporting text uses the matching on-container color at 85% alpha so it stays readable
    // on a tinted container. Plain rows fall back to the outline color.
    val supportingColor = when {
        isSelected -> MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.85f)
        isActiveRoom -> MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.85f)
        else -> MaterialTheme.colorScheme.outline
    }
    val supportingText = webRtcRoomListSupportText(
        room.source,
        room.wssUrl,
        lastError,
    )

    ListItem(
        headlineContent = {
            Text(
                text = room.name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        overlineContent = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The status label always comes first in the overline row. The pin marker and the
                // device count are added after it only when their conditions hold.
                Text(text = statusLabel)
                // In selection mode the leading slot holds the select toggle, so the pin marker
                // moves up here at a small size. Outside selection mode it appears as the leading
                // icon instead.
                if (selectionMode && room.pinned) {
                    Icon(
                        imageVector = Icons.Default.PushPin,
                        contentDescription = AppStrings.ui_pin_top,
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                // The online-station count is shown only for the active room. For any other room,
                // deviceCount is ignored.
                if (isActiveRoom) {
                    Text(
                        text = AppStrings.ui_online_arg0_station.format(deviceCount.toString())
                    )
                }
            }
        },
        supportingContent = if (supportingText.isNotBlank()) {
            {
                Text(
                    text = supportingText,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis
                )
            }
        } else {
            // Passing null instead of an empty lambda leaves out the supporting slot entirely when
            // there is no non-blank text to show.
            null
        },
        leadingContent = when {
            // Selection mode outranks pinning for the leading slot. A pinned room in selection
            // mode shows the toggle here and its pin in the overline.
            selectionMode -> {
                {
                    IconButton(onClick = onSelectionToggle) {
                        Icon(
                            imageVector = if (isSelected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                            contentDescription = if (isSelected) AppStrings.ui_deselect else AppStrings.ui_select_room
                        )
                    }
                }
            }
            room.pinned -> {
                {
                    Icon(
                        imageVector = Icons.Default.PushPin,
                        contentDescription = AppStrings.ui_pin_top,
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
            else -> null
        },
        trailingContent = if (selectionMode) {
            // In selection mode there is no overflow menu. Tapping the row toggles selection
            // through the clickable modifier below.
            null
        } else {
            {
                // The open/closed state is keyed on catalogKey. If this row slot is reused for a
                // different room, the flag is recreated as closed, so a menu opened for one room
                // does not stay open for another.
                var menuExpanded by remember(room.catalogKey) {
                    mutableStateOf(false)
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box {
                        IconButton(onClick = { menuExpanded = true }) {
                            Icon(Icons.Default.MoreVert, AppStrings.ui_more_actions)
                        }

                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false }
                        ) {
                            // Rooms from the Official source get no pin or unpin entry. Every
                            // other source can toggle pinning.
                            if (room.source != WebRtcRoomSource.Official) {
                                DropdownMenuItem(
                                    text = { Text(if (room.pinned) AppStrings.ui_unpin else AppStrings.ui_pin_top) },
                                    onClick = {
                                        menuExpanded = false
                                        onTogglePinned()
                                    },
                                    leadingIcon = {
                                        Icon(Icons.Default.PushPin, contentDescription = null)
                                    }
                                )
                            }

                            // A connected room offers edit, view devices and disconnect, but no
                            // delete. A room that is not connected offers edit and delete. Each
                            // item closes the menu before it calls its callback, so the menu is
                            // already dismissed when the action runs.
                            if (isConnectedRoom) {
                                DropdownMenuItem(
                                    text = { Text(AppStrings.ui_edit_room) },
                                    onClick = {
                                        menuExpanded = false
                                        onEdit()
                                    },
                                    leadingIcon = {
                                        Icon(Icons.Default.Edit, contentDescription = AppStrings.ui_edit_room)
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text(AppStrings.webrtc_view_devices) },
                                    onClick = {
                                        menuExpanded = false
                                        onOpenDevices()
                                    },
                                    leadingIcon = {
                                        Icon(Icons.Default.Devices, contentDescription = AppStrings.webrtc_view_devices)
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text(AppStrings.webrtc_disconnect) },
                                    onClick = {
                                        menuExpanded = false
                                        onDisconnect()
                                    },
                                    leadingIcon = {
                                        Icon(Icons.Default.PowerSettingsNew, contentDescription = AppStrings.webrtc_disconnect)
                                    }
                                )
                            } else {
                                DropdownMenuItem(
                                    text = { Text(AppStrings.ui_edit_room) },
                                    onClick = {
                                        menuExpanded = false
                                        onEdit()
                                    },
                                    leadingIcon = {
                                        Icon(Icons.Default.Edit, contentDescription = AppStrings.ui_edit_room)
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text(AppStrings.webrtc_delete_room) },
                                    onClick = {
                                        menuExpanded = false
                                        onDelete()
                                    },
                                    leadingIcon = {
                                        Icon(Icons.Default.Delete, contentDescription = AppStrings.android_action_delete)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = if (selectionMode) onSelectionToggle else onClick),
        colors = ListItemDefaults.colors(
            containerColor = containerColor,
            headlineColor = headlineColor,
            supportingColor = supportingColor,
        ),
    )
}

/**
 * Connect is enabled by canConnect alone, whatever the selection state. Pin, unpin and delete need
 * hasSelection. Both pin buttons are enabled together, whatever the selected rooms' current pin
 * state, and both are left out entirely when canPin is false.
 */
@Composable
internal fun WebRtcRoomBatchBottomBar(
    hasSelection: Boolean,
    canConnect: Boolean,
    canPin: Boolean,
    onConnect: () -> Unit,
    onPin: () -> Unit,
    onUnpin: () -> Unit,
    onDelete: () -> Unit,
) {
    BottomAppBar(
        modifier = Modifier.fillMaxWidth(),
    ) {
        WebRtcRoomBottomBarAction(
            label = AppStrings.ui_connect,
            icon = Icons.Default.Link,
            enabled = canConnect,
            onClick = onConnect,
        )
        if (canPin) {
            WebRtcRoomBottomBarAction(
                label = AppStrings.ui_pin_top,
                icon = Icons.Default.PushPin,
                enabled = hasSelection,
                onClick = onPin,
            )
            WebRtcRoomBottomBarAction(
                label = AppStrings.ui_unpin,
                icon = Icons.Default.PushPin,
                enabled = hasSelection,
                onClick = onUnpin,
            )
        }
        WebRtcRoomBottomBarAction(
            label = AppStrings.ui_delete,
            icon = Icons.Default.Delete,
            enabled = hasSelection,
            isDestructive = true,
            onClick = onDelete,
        )
    }
}

/**
 * This is declared on RowScope so that Modifier.weight(1f) is available. Each action added to the
 * bar therefore takes an equal share of its width.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.WebRtcRoomBottomBarAction(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    isDestructive: Boolean = false,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.weight(1f),
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(
            contentColor = if (isDestructive) {
                // Only the destructive action uses the error color. All other actions use
                // onSurfaceVariant.
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f),
        )
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The icon has no content description because the label beneath it already names the
            // action.
            Icon(imageVector = icon, contentDescription = null)
            // The label is kept to one line so buttons of equal width stay the same height.
            Text(text = label, maxLines = 1)
        }
    }
}

/**
 * The caller holds all filter state. Chips report each change at once through their callbacks,
 * while apply, reset and dismiss are passed through to the caller and handled there.
 * activeFilterCount goes to the frame as given and is not computed here.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun WebRtcRoomFilterSheet(
    sheetState: SheetState,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    connectionFilter: WebRtcRoomConnectionFilter,
    onConnectionFilterChange: (WebRtcRoomConnectionFilter) -> Unit,
    pinFilter: WebRtcRoomPinFilter,
    onPinFilterChange: (WebRtcRoomPinFilter) -> Unit,
    showPinFilter: Boolean,
    activeFilterCount: Int,
    onApply: () -> Unit,
    onDismissRequest: () -> Unit,
    onReset: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
    ) {
        FilterSheetFrame(
            activeCount = activeFilterCount,
            searchQuery = searchQuery,
            onSearchQueryChange = onSearchQueryChange,
            searchPlaceholder = AppStrings.ui_search_room_name_websocket_address_room_id_source,
            onReset = onReset,
            onApply = onApply,
        ) {
            FilterSectionCard(
                title = AppStrings.ui_connection_status,
                icon = Icons.Default.Link,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Builds one chip per enum entry, in declaration order. A chip shows as
                    // selected when its entry equals the current connection filter.
                    WebRtcRoomConnectionFilter.entries.forEach { filter ->
                        FilterOptionChip(
                            selected = connectionFilter == filter,
                            label = filter.label,
                            onClick = { onConnectionFilterChange(filter) },
                        )
                    }
                }
            }

            // When showPinFilter is false the pin section is left out, and pinFilter is neither
            // shown nor changed.
            if (showPinFilter) {
                FilterSectionCard(
                    title = AppStrings.ui_pinned_status,
                    icon = Icons.Default.PushPin,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Uses the same one-chip-per-entry pattern as the connection section, but
                        // for the pin filter values.
                        WebRtcRoomPinFilter.entries.forEach { filter ->
                            FilterOptionChip(
                                selected = pinFilter == filter,
                                label = filter.label,
                                onClick = { onPinFilterChange(filter) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A room counts as matching only when its source is exactly the selected source. No combined "all
 * sources" value is handled here.
 */
fun webRtcRoomMatchesSelectedSource(
    roomSource: WebRtcRoomSource,
    selectedSource: WebRtcRoomSource,
): Boolean = roomSource == selectedSource

fun webRtcRoomMatchesSearch(
    name: String,
    wssUrl: String,
    roomId: String,
    source: WebRtcRoomSource,
    keyword: String,
): Boolean {
    // Trimming first means a keyword of only spaces matches every room, and spaces around a real
    // keyword are ignored.
    val normalizedKeyword = keyword.trim()
    if (normalizedKeyword.isBlank()) {
        return true
    }

    // The first field that contains the keyword, ignoring case, makes a match. The WebSocket URL
    // is searched only when webRtcRoomShowsConnectionFields allows it for the source. Both the
    // source's label and its enum name are checked, so "offic" matches an Official room through
    // its enum name even if the label is localized differently.
    return name.contains(normalizedKeyword, ignoreCase = true) ||
        (webRtcRoomShowsConnectionFields(source) && wssUrl.contains(normalizedKeyword, ignoreCase = true)) ||
        roomId.contains(normalizedKeyword, ignoreCase = true) ||
        source.label.contains(normalizedKeyword, ignoreCase = true) ||
            source.name.contains(normalizedKeyword, ignoreCase = true)
}

/**
 * A room counts as connected only when it matches the active config and the connection status is
 * busy. If either check fails, the result is false.
 */
internal fun WebRtcRoomProfile.matchesConnectedState(
    activeConfig: WebRtcConfig?,
    connectionStatus: WebRtcConnectionStatus,
): Boolean {
    return matchesActiveConfig(activeConfig) &&
        connectionStatus.isBusy()
}
