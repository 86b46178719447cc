/*
 * Compose parts for the storage list screen: a row card, a filter bottom sheet and two groups of
 * floating buttons. The only state held here is the open flag of each row's menu. Every other
 * change leaves through callback lambdas, so the caller owns selection, filter values, pinning and
 * saving. NetworkItem swaps its layout on selectionMode, showing a checkbox and hiding the
 * disconnect button and menu. NetworkFilterSheet filters nothing itself; it only reports edits,
 * and the caller decides what apply, clear and dismiss do.
 */
package com.teldalor.ui.screen.network

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkEntry
import strings.AppStrings

/** Keeps the selected entry ids across recreation as a list of longs. */
val NetworkEntryIdSetSaver: Saver<Set<Long>, Any> = Saver(save = { ArrayList(it) }, restore = { (it as List<*>).map { id -> id as Long }.toSet() })

/** A copy of [network] with its pinned flag set to [pinned]. */
fun copyNetworkWithPinned(network: Network, pinned: Boolean): Network = network.copy(pinned = pinned)

/** A copy of [network] to add as a new entry: same settings, not pinned, no id yet. */
fun duplicateNetwork(network: Network): Network = network.copy(pinned = false).also { it.id = 0 }

/**
 * One storage of the list: name, protocol and host, its pinned and connected state; a tap and a
 * long press go to the screen, the rest to the menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NetworkItem(
    entry: NetworkEntry,
    selected: Boolean,
    connected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDisconnect: () -> Unit,
    onTogglePin: () -> Unit,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
    onConnect: () -> Unit,
    onPersist: () -> Unit,
) {
    val network = entry.network
    // Held per row with remember rather than rememberSaveable, so an open menu starts closed again
    // after the row is recreated.
    var menuExpanded by remember { mutableStateOf(false) }
    // The test tag carries the entry id so tests can find a single row, and a selected row
    // switches to the secondaryContainer color.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("network-item-${entry.id}")
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        colors = if (selected) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        else CardDefaults.cardColors(),
    ) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The checkbox ignores the new value it is given and calls onClick, so tapping the box
            // and tapping the card both reach the caller as the same toggle.
            if (selectionMode) Checkbox(checked = selected, onCheckedChange = { onClick() })
            // Weight 1 gives the text column all leftover width, which pushes the disconnect and
            // menu buttons to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The pin icon sits before the name, with 2dp of its own padding added to the
                    // 6dp spacing.
                    if (network.pinned) Icon(Icons.Default.PushPin, AppStrings.ui_pinned, Modifier.padding(end = 2.dp))
                    Text(network.name, style = MaterialTheme.typography.titleMedium)
                }
                Text("${network.protocol} · ${network.host}", style = MaterialTheme.typography.bodySmall)
                // Each label is either kept or turned to null by takeIf, and listOfNotNull drops
                // the nulls. If connected is true and isPersisted is false, both labels are joined
                // with " · ". If connected is false and isPersisted is true, the list is empty and
                // the check below skips the text.
                val status = listOfNotNull(
                    AppStrings.ui_connected.takeIf { connected },
                    AppStrings.ui_network_temporary.takeIf { !entry.isPersisted },
                )
                if (status.isNotEmpty()) {
                    Text(status.joinToString(" · "), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                }
            }
            // Disconnect is offered only for a connected row outside selection mode.
            if (connected && !selectionMode) {
                IconButton(onClick = onDisconnect) { Icon(Icons.Default.LinkOff, AppStrings.ui_network_disconnect) }
            }
            if (!selectionMode) {
                Box {
                    IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Default.MoreVert, AppStrings.ui_more_actions) }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Each menu entry closes the menu before running its action, so no action
                        // leaves the menu open over the row.
                        val item: @Composable (String, () -> Unit) -> Unit = { text, action ->
                            DropdownMenuItem(text = { Text(text) }, onClick = { menuExpanded = false; action() })
                        }
                        item(AppStrings.ui_connect, onConnect)
                        item(AppStrings.ui_edit, onEdit)
                        item(AppStrings.ui_network_duplicate, onDuplicate)
                        // One callback serves both pin and unpin, and only the label follows the
                        // current flag. The caller chooses the new value, for example through
                        // copyNetworkWithPinned.
                        item(if (network.pinned) AppStrings.ui_unpin else AppStrings.ui_pin, onTogglePin)
                        // Keep appears only for entries that are not yet persisted, so a saved
                        // entry's menu has one item fewer.
                        if (!entry.isPersisted) item(AppStrings.ui_network_keep, onPersist)
                        item(AppStrings.ui_delete, onDelete)
                    }
                }
            }
        }
    }
}

/**
 * The filter of the storage list: a query over name and host, which of the two it searches, and
 * the protocol.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NetworkFilterSheet(
    sheetState: SheetState,
    query: String,
    onQueryChange: (String) -> Unit,
    useName: Boolean,
    onUseNameChange: (Boolean) -> Unit,
    useHost: Boolean,
    onUseHostChange: (Boolean) -> Unit,
    protocolFilter: NetworkProtocolFilter,
    onProtocolFilterChange: (NetworkProtocolFilter) -> Unit,
    filteredCount: Int,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
    onClear: () -> Unit,
) {
    // The sheet state comes from the caller, so the caller can hide the sheet with its animation
    // as well as respond to dismissal.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = query, onValueChange = onQueryChange, singleLine = true,
                label = { Text(AppStrings.ui_search) }, modifier = Modifier.fillMaxWidth().testTag("network-filter-query"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip sends the negation of the value it was given and keeps no copy, so it
                // changes only when the caller passes the new value back. Nothing here stops both
                // chips from being off.
                FilterChip(selected = useName, onClick = { onUseNameChange(!useName) }, label = { Text(AppStrings.ui_network_filter_name) })
                FilterChip(selected = useHost, onClick = { onUseHostChange(!useHost) }, label = { Text(AppStrings.ui_network_filter_host) })
            }
            Text(AppStrings.ui_protocol, style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per enum constant, in declaration order. Only the chip equal to
                // protocolFilter shows as selected, and its test tag uses the constant's name.
                NetworkProtocolFilter.entries.forEach { filter ->
                    FilterChip(
                        selected = filter == protocolFilter, onClick = { onProtocolFilterChange(filter) },
                        label = { Text(filter.label) }, modifier = Modifier.testTag("network-filter-${filter.name}"),
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Clear is enabled only while filteredCount is above zero, while Filter is always
                // enabled.
                TextButton(onClick = onClear, enabled = filteredCount > 0) { Text(AppStrings.ui_clear) }
                TextButton(onClick = onApply) { Text(AppStrings.ui_filter) }
            }
        }
    }
}

/** The actions on the selected storages: connect, pin, delete. */
@Composable
fun BatchActionsFab(colorScheme: ColorScheme, onConnect: () -> Unit, onPin: () -> Unit, onDelete: () -> Unit) {
    // Buttons stack top to bottom as connect, pin and delete. End alignment lines up the small
    // buttons with the right edge of the larger delete button.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.End) {
        SmallFloatingActionButton(onClick = onConnect) { Icon(Icons.Default.Link, AppStrings.ui_connect) }
        SmallFloatingActionButton(onClick = onPin) { Icon(Icons.Default.PushPin, AppStrings.ui_pin) }
        // Delete takes its container color from the passed scheme's errorContainer rather than the
        // theme read inside this function.
        FloatingActionButton(onClick = onDelete, containerColor = colorScheme.errorContainer) {
            Icon(Icons.Default.Delete, AppStrings.ui_delete)
        }
    }
}

/** Opens the screen that adds a storage. */
@Composable
fun AddEntryFab(onClick: () -> Unit) {
    // The button shows no text, so the icon's description is the label that accessibility services
    // announce.
    FloatingActionButton(onClick = onClick) { Icon(Icons.Default.Add, AppStrings.ui_add) }
}
