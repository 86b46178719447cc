/*
 * Renders the network management screen: a filterable, sortable grid of saved network entries with
 * single and batch connect, pin and delete, plus companion helpers that disconnect an entry or
 * flip its pinned flag. Entries flow from NetworkState through a filter step and then a sort step,
 * both derived state, and the sorted list drives the grid, the selection pruning and the
 * select-all button. Selection lives in two saveable values, a mode flag and a set of ids, and the
 * batch connect, pin and delete actions clear both once they finish. Failures in coroutines
 * launched from the shared scope surface as snackbars, and the chosen protocol filter is written
 * to Settings and read back when the screen starts.
 */
package com.teldalor.ui.screen.network

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwitchLeft
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.teldalor.ui.components.showLatestSnackbar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.russhwolf.settings.Settings
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.Local
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.components.dialog.NetworkBatchConnectDialog
import com.teldalor.ui.components.dialog.NetworkBatchPinDialog
import com.teldalor.ui.components.dialog.NetworkConnectDialog
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.utils.SettingsUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * A navigation route whose Content composes the whole screen from state held locally plus two
 * injected view models.
 */
class NetworkManageScreen : AppScreenRoute {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // currentOrThrow fails fast if the screen is composed without a provided navigator, since
        // back, push and pop all go through it.
        val navigator = LocalAppNavigator.currentOrThrow
        val networksViewModel = koinInject<NetworkState>()
        val fileViewModel = koinInject<FileState>()
        // A plain scope used only to show error snackbars, kept apart from scope so that reporting
        // a failure does not run in the scope whose coroutine just failed.
        val notificationScope = rememberCoroutineScope()
        val colorScheme = MaterialTheme.colorScheme
        val snackbarHost = remember { SnackbarHostState() }
        // Failures in launched work are reported through the snackbar
        val scope = rememberCoroutineScope {
            // The handler receives exceptions thrown by coroutines launched from scope, such as a
            // failing removeEntry or updateEntry, and shows the message, falling back to the
            // throwable's toString when the message is null.
            CoroutineExceptionHandler { _, throwable ->
                notificationScope.launch {
                    snackbarHost.showSnackbar(throwable.message ?: throwable.toString())
                }
            }
        }

        val settings = koinInject<Settings>()
        // skipPartiallyExpanded opens the filter sheet fully expanded, with no half-height stop.
        val filterSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        // Selection state uses rememberSaveable, so it survives configuration changes; the id set
        // is stored through NetworkEntryIdSetSaver.
        var selectionMode by rememberSaveable { mutableStateOf(false) }
        var selectedIds by rememberSaveable(stateSaver = NetworkEntryIdSetSaver) {
            mutableStateOf(setOf<Long>())
        }

        var filterSheetOpen by rememberSaveable { mutableStateOf(false) }
        // filterQuery is the applied query that drives filtering, while draftQuery is what the
        // sheet edits; the draft is copied in when the sheet opens and copied back, trimmed, only
        // on apply.
        var filterQuery by rememberSaveable { mutableStateOf("") }
        var draftQuery by rememberSaveable { mutableStateOf("") }
        var filterName by rememberSaveable { mutableStateOf(true) }
        var filterHost by rememberSaveable { mutableStateOf(true) }
        // The protocol filter is seeded from Settings; a stored name that matches no enum constant
        // makes valueOf throw, and runCatching turns that into All.
        var filterProtocol by rememberSaveable {
            val stored = settings.getString("settings.network.filter.protocol", NetworkProtocolFilter.All.name)
            mutableStateOf(
                runCatching {
                    NetworkProtocolFilter.valueOf(stored)
                }.getOrDefault(NetworkProtocolFilter.All)
            )
        }

        // Sorting starts as name ascending and is kept only in saved instance state, not in
        // Settings.
        var sortMenuExpanded by rememberSaveable { mutableStateOf(false) }
        var sortOption by rememberSaveable { mutableStateOf(NetworkSortOption.Name) }
        var sortAscending by rememberSaveable { mutableStateOf(true) }

        // Kept as a MutableState object rather than only a delegate, so the same holder can be
        // handed to ConnectEntryAction while connectEntry reads and writes it here; it uses plain
        // remember, so a pending confirmation is not restored after recreation.
        val pendingConnectState = remember { mutableStateOf<NetworkEntry?>(null) }
        var connectEntry by pendingConnectState
        var batchConnectConfirmVisible by rememberSaveable { mutableStateOf(false) }
        var batchPinConfirmVisible by rememberSaveable { mutableStateOf(false) }

        // Trimming here means a query of only spaces counts as blank and matches every entry.
        val trimmedQuery = filterQuery.trim()
        // Counts active filter conditions: a non-blank query, a protocol other than All, and
        // either field toggle turned off. Example: query "ssh", protocol All, name off and host on
        // gives 1 + 0 + 1 = 2.
        val activeFilterCount = listOf(
            trimmedQuery.isNotBlank(),
            filterProtocol != NetworkProtocolFilter.All,
            !(filterName && filterHost)
        ).count { it }
        val hasActiveFilter = activeFilterCount > 0

        // trimmedQuery is a plain value captured by the lambda, so it is the remember key that
        // rebuilds this derived state; the protocol and field toggles are state reads inside
        // derivedStateOf and trigger recomputation on their own.
        val filteredEntries by remember(trimmedQuery) {
            derivedStateOf {
                networksViewModel.entries.filter { entry ->
                    val protocolMatch = filterProtocol == NetworkProtocolFilter.All ||
                        entry.network.protocol == filterProtocol.protocol
                    // A blank query matches everything whatever the field toggles say; with a
                    // non-blank query and both toggles off, no entry matches.
                    val queryMatch = if (trimmedQuery.isBlank()) {
                        true
                    } else {
                        // Matching is a case-insensitive substring test, so the query "LAB"
                        // matches a host named lab-01.local.
                        val nameMatch = filterName && entry.network.name.contains(trimmedQuery, ignoreCase = true)
                        val hostMatch = filterHost && entry.network.host.contains(trimmedQuery, ignoreCase = true)
                        nameMatch || hostMatch
                    }
                    protocolMatch && queryMatch
                }
            }
        }
        // Sorting is layered over filtering, so a sort change never refilters and a filter change
        // resorts only the survivors. Keyed like filteredEntries, so it reads the current one.
        val entries by remember(trimmedQuery) {
            derivedStateOf {
                // Pinned entries come first
                val primary = compareByDescending<NetworkEntry> { it.network.pinned }
                filteredEntries
                    .sortedWith(
                        primary.then(
                            if (sortAscending) {
                                // The secondary order comes from sortOption and sortAscending,
                                // both state reads, so changing either recomputes this list; ties
                                // on the chosen key keep their filtered order because sortedWith
                                // is stable.
                                when (sortOption) {
                                    NetworkSortOption.Name -> compareBy { it.network.name }
                                    NetworkSortOption.Host -> compareBy { it.network.host }
                                    NetworkSortOption.Protocol -> compareBy { it.network.protocol }
                                }
                            } else {
                                when (sortOption) {
                                    NetworkSortOption.Name -> compareByDescending { it.network.name }
                                    NetworkSortOption.Host -> compareByDescending { it.network.host }
                                    NetworkSortOption.Protocol -> compareByDescending { it.network.protocol }
                                }
                            }
                        )
                    )
            }
        }

        // Prunes the selection to ids still present in the visible list, for example after a
        // filter hides or a delete removes selected entries. It reruns only when the number of
        // entries or the mode changes, so a change that keeps the count the same does not prune
        // here.
        LaunchedEffect(entries.size, selectionMode) {
            selectedIds = selectedIds.filter { selectedId ->
                entries.any { it.id == selectedId }
            }.toSet()
        }

        // Selected entries in display order, limited to visible ones; the batch dialogs and the
        // batch delete act on this list.
        val selectedEntries by remember(trimmedQuery) {
            derivedStateOf { entries.filter { it.id in selectedIds } }
        }
        // Derives the set of connected ids from networksViewModel.connectedEntries; the State
        // holder itself is passed to ConnectEntryAction so the set can be read when a click
        // happens rather than at composition.
        val connectedIdsState = remember {
            derivedStateOf { networksViewModel.connectedEntries.map { it.id }.toSet() }
        }
        val connectedIds by connectedIdsState
        // At most one FAB shows: the batch FAB needs selection mode plus at least one selected id,
        // the add FAB needs selection mode off, so in selection mode with nothing selected neither
        // appears.
        val showBatchFab by remember {
            derivedStateOf { selectionMode && selectedIds.isNotEmpty() }
        }
        val showAddFab by remember { derivedStateOf { !selectionMode } }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            if (selectionMode) AppStrings.ui_arg0_items_selected.format(selectedIds.size.toString())
                            else AppStrings.ui_network_management
                        )
                    },
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                if (selectionMode) {
                                    // Leaving selection mode also clears the ids, so entering it
                                    // again starts empty.
                                    selectionMode = false
                                    selectedIds = setOf()
                                } else {
                                    navigator.pop()
                                }
                            }
                        ) {
                            // The same slot shows close in selection mode and back otherwise,
                            // matching what the click does.
                            Icon(
                                if (selectionMode) Icons.Default.Close
                                else Icons.AutoMirrored.Default.ArrowBack,
                                null
                            )
                        }
                    },
                    actions = {
                        if (!selectionMode) {
                            // A tonal button marks that filters are active and its description
                            // carries the condition count; both branches share the test tag and
                            // reset the draft to the applied query before opening the sheet.
                            if (hasActiveFilter) {
                                FilledTonalIconButton(
                                    modifier = Modifier.testTag("network-filter"),
                                    onClick = {
                                        draftQuery = filterQuery
                                        filterSheetOpen = true
                                    }
                                ) {
                                    Icon(Icons.Default.Search, AppStrings.ui_search_filter_network_currently_arg0_conditions.format(activeFilterCount.toString()))
                                }
                            } else {
                                IconButton(
                                    modifier = Modifier.testTag("network-filter"),
                                    onClick = {
                                        draftQuery = filterQuery
                                        filterSheetOpen = true
                                    }
                                ) {
                                    Icon(Icons.Default.Search, null)
                                }
                            }
                            Box {
                                IconButton(onClick = { sortMenuExpanded = true }) {
                                    Icon(Icons.Default.SwitchLeft, null)
                                }
                                DropdownMenu(
                                    expanded = sortMenuExpanded,
                                    onDismissRequest = { sortMenuExpanded = false }
                                ) {
                                    // Tapping the current sort key flips the direction, while
                                    // tapping a different key switches to it ascending. Example:
                                    // with Name ascending, tapping Name gives Name descending,
                                    // then tapping Host gives Host ascending.
                                    DropdownMenuItem(
                                        text = { Text(AppStrings.ui_name) },
                                        onClick = {
                                            val reverse = sortOption == NetworkSortOption.Name
                                            sortOption = NetworkSortOption.Name
                                            sortAscending = if (reverse) !sortAscending else true
                                        },
                                        trailingIcon = {
                                            if (sortOption == NetworkSortOption.Name) {
                                                // The trailing arrow shows only on the active key,
                                                // rotated 270 degrees when ascending and 90 when
                                                // descending.
                                                Icon(
                                                    Icons.Default.SwitchLeft,
                                                    null,
                                                    modifier = Modifier.rotate(
                                                        if (sortAscending) 270f else 90f
                                                    )
                                                )
                                            }
                                        }
                                    )
                                    // Same toggle rule as the name item, applied to the host key.
                                    DropdownMenuItem(
                                        text = { Text(AppStrings.ui_host) },
                                        onClick = {
                                            val reverse = sortOption == NetworkSortOption.Host
                                            sortOption = NetworkSortOption.Host
                                            sortAscending = if (reverse) !sortAscending else true
                                        },
                                        trailingIcon = {
                                            if (sortOption == NetworkSortOption.Host) {
                                                Icon(
                                                    Icons.Default.SwitchLeft,
                                                    null,
                                                    modifier = Modifier.rotate(
                                                        if (sortAscending) 270f else 90f
                                                    )
                                                )
                                            }
                                        }
                                    )
                                    // Same toggle rule again, applied to the protocol key.
                                    DropdownMenuItem(
                                        text = { Text(AppStrings.ui_protocol) },
                                        onClick = {
                                            val reverse = sortOption == NetworkSortOption.Protocol
                                            sortOption = NetworkSortOption.Protocol
                                            sortAscending = if (reverse) !sortAscending else true
                                        },
                                        trailingIcon = {
                                            if (sortOption == NetworkSortOption.Protocol) {
                                                Icon(
                                                    Icons.Default.SwitchLeft,
                                                    null,
                                                    modifier = Modifier.rotate(
                                                        if (sortAscending) 270f else 90f
                                                    )
                                                )
                                            }
                                        }
                                    )
                                }
                            }
                        }
                        if (!selectionMode && entries.isNotEmpty()) {
                            // Enters selection mode with nothing selected; shown only outside
                            // selection mode and only when at least one entry is visible.
                            IconButton(onClick = { selectionMode = true }) {
                                Icon(Icons.Default.Close, null)
                            }
                        }
                        if (selectionMode && entries.isNotEmpty()) {
                            TextButton(
                                onClick = {
                                    selectedIds = if (selectedIds.size == entries.size) {
                                        emptySet()
                                    } else {
                                        entries.map { it.id }.toSet()
                                    }
                                }
                            ) {
                                Text(
                                    if (selectedIds.size == entries.size) AppStrings.ui_deselect_all
                                    else AppStrings.ui_select_all
                                )
                            }
                        }
                    }
                )
            },
            snackbarHost = { SnackbarHost(snackbarHost) },
            floatingActionButton = {
                when {
                    showBatchFab -> {
                        // Batch connect and pin only open their confirm dialogs, while delete runs
                        // at once without a confirmation step.
                        BatchActionsFab(
                            colorScheme,
                            onConnect = { batchConnectConfirmVisible = true },
                            onPin = { batchPinConfirmVisible = true },
                            onDelete = {
                                val deleteBatch = selectedEntries.toList()
                                scope.launch {
                                    // Each connected entry is disconnected before removal, which
                                    // also moves the file view back to local if it was showing
                                    // that network; an exception stops the loop, leaves the
                                    // remaining entries and the selection in place, and reaches
                                    // the snackbar handler.
                                    deleteBatch.forEach { entry ->
                                        if (entry.id in connectedIds) {
                                            disconnectEntry(networksViewModel, fileViewModel, entry)
                                        }
                                        networksViewModel.removeEntry(entry)
                                    }
                                    selectedIds = emptySet()
                                    selectionMode = false
                                }
                            }
                        )
                    }

                    showAddFab -> {
                        AddEntryFab(
                            onClick = {
                                navigator.push(NetworkAddEntryScreen())
                            }
                        )
                    }
                }
            }
        ) { innerPadding ->
            GridList(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                isEmpty = entries.isEmpty(),
                fabPadding = if (!showBatchFab && !showAddFab) 0.dp else gridListFabPadding,
                content = {
                    items(entries, key = { entry -> entry.id }) { entry ->
                        val selected = entry.id in selectedIds
                        // Each item is keyed by id, so it keeps its identity when the sort order
                        // or filter changes.
                        val connected = entry.id in connectedIds

                        NetworkItem(
                            entry = entry,
                            selected = selected,
                            connected = connected,
                            selectionMode = selectionMode,
                            onClick = {
                                if (selectionMode) {
                                    // In selection mode a tap toggles membership; outside it, a
                                    // tap on a connected entry pops back, and a tap on any other
                                    // entry stores it as pending so the confirm dialog below
                                    // appears.
                                    selectedIds = if (selected) selectedIds - entry.id else selectedIds + entry.id
                                } else if (connected) {
                                    navigator.pop()
                                } else {
                                    connectEntry = entry
                                }
                            },
                            onLongClick = {
                                if (!selectionMode) {
                                    // A long press enters selection mode with only this entry
                                    // selected; during selection it does nothing.
                                    selectionMode = true
                                    selectedIds = setOf(entry.id)
                                }
                            },
                            onDisconnect = DisconnectEntryAction(entry, networksViewModel, fileViewModel),
                            onTogglePin = TogglePinnedAction(entry, scope, networksViewModel),
                            onEdit = OpenNetworkEdit(navigator, entry),
                            onDuplicate = CopyEntryAction(scope, entry, networksViewModel, snackbarHost),
                            onDelete = DeleteEntryAction(scope, snackbarHost, entry, networksViewModel, fileViewModel),
                            onConnect = ConnectEntryAction(
                                entry, scope, connectedIdsState, snackbarHost, networksViewModel, fileViewModel, pendingConnectState
                            ),
                            onPersist = PersistNetworkAction(entry, scope, networksViewModel, snackbarHost),
                        )
                    }
                }
            )
        }

        // Shown while an entry is pending; both dismiss and confirm clear the pending entry first,
        // and confirm then asks NetworkState to connect it.
        connectEntry?.let { entry ->
            NetworkConnectDialog(
                name = entry.network.name,
                onDismissRequest = { connectEntry = null },
                onConfirm = {
                    connectEntry = null
                    networksViewModel.connectEntry(entry)
                }
            )
        }

        if (batchConnectConfirmVisible) {
            // Connects each selected visible entry directly, with no coroutine, then clears the
            // selection, leaves selection mode and pops the screen.
            NetworkBatchConnectDialog(
                count = selectedEntries.size,
                onDismissRequest = { batchConnectConfirmVisible = false },
                onConfirm = {
                    batchConnectConfirmVisible = false
                    selectedEntries.forEach { entry -> networksViewModel.connectEntry(entry) }
                    selectedIds = emptySet()
                    selectionMode = false
                    navigator.pop()
                }
            )
        }

        if (batchPinConfirmVisible) {
            NetworkBatchPinDialog(
                count = selectedEntries.size,
                onDismissRequest = { batchPinConfirmVisible = false },
                onConfirm = {
                    batchPinConfirmVisible = false
                    scope.launch {
                        // Pins every selected entry rather than toggling, so entries that are
                        // already pinned stay pinned; selectedEntries is read inside the
                        // coroutine, and the selection is cleared only after all updates succeed.
                        selectedEntries.forEach { entry ->
                            networksViewModel.updateEntry(entry, copyNetworkWithPinned(entry.network, true))
                        }
                        selectedIds = emptySet()
                        selectionMode = false
                    }
                }
            )
        }

        // Name, host and protocol changes take effect at once, while the query waits for apply; a
        // protocol change is also written to Settings and a change notification is sent for that
        // key.
        if (filterSheetOpen) {
            // Clear resets every filter to its default and persists All for the protocol, but
            // leaves the sheet open; dismissing keeps the applied filters and drops the unapplied
            // draft.
            NetworkFilterSheet(
                sheetState = filterSheetState,
                query = draftQuery,
                onQueryChange = { draftQuery = it },
                useName = filterName,
                onUseNameChange = { filterName = it },
                useHost = filterHost,
                onUseHostChange = { filterHost = it },
                protocolFilter = filterProtocol,
                onProtocolFilterChange = {
                    filterProtocol = it
                    settings.putString("settings.network.filter.protocol", it.name)
                    SettingsUtils.notifySettingChanged("settings.network.filter.protocol")
                },
                filteredCount = activeFilterCount,
                onApply = {
                    filterQuery = draftQuery.trim()
                    filterSheetOpen = false
                },
                onDismiss = { filterSheetOpen = false },
                onClear = {
                    filterQuery = ""
                    draftQuery = ""
                    filterName = true
                    filterHost = true
                    filterProtocol = NetworkProtocolFilter.All
                    settings.putString("settings.network.filter.protocol", NetworkProtocolFilter.All.name)
                    SettingsUtils.notifySettingChanged("settings.network.filter.protocol")
                }
            )
        }
    }

    companion object {
    /**
     * Disconnects the network, removes it from the connected list by id and, when the file view's
     * current desk equals this network, switches the desk to a new Local.
     */
    fun disconnectEntry(networkState: NetworkState, fileState: FileState, entry: NetworkEntry) {
        val network = entry.network
        network.disconnect()
        networkState.connectedEntries.removeAll { item -> item.id == entry.id }
        // The desk check uses equality, so the file view resets only when this network is the one
        // shown; a desk showing another network stays as it is.
        val currentDesk = fileState.deskType.value
        if (currentDesk is Network && currentDesk == entry.network) {
            fileState.updateDesk(FileProtocol.Local, Local())
        }
    }

    fun togglePinned(scope: CoroutineScope, networkState: NetworkState, entry: NetworkEntry) {
        val network = entry.network
        // The new pinned value is computed before launching, from the flag as it is at call time;
        // an unpinned entry yields a copy with pinned true, and updateEntry stores it inside the
        // given scope, whose exception handling receives any failure.
        val updated = copyNetworkWithPinned(network, !network.pinned)
        scope.launch {
            networkState.updateEntry(entry, updated)
        }
    }

        /** The connected ids as they are now, read when a click happens. */
        fun readConnectedIds(connectedIds: State<Set<Long>>): Set<Long> = connectedIds.value

        /** Asks the screen to confirm connecting [entry]. */
        fun setPendingConnect(pendingConnect: MutableState<NetworkEntry?>, entry: NetworkEntry) {
            // When given the screen's pending state, a non-null value makes its connectEntry
            // branch show NetworkConnectDialog for this entry.
            pendingConnect.value = entry
        }
    }
}
