/*
 * Shows the device management screen: a grid of device cards built from saved devices, access
 * settings, live socket peers and incoming connections, filtered by an applied name query and a
 * device type. Content keeps its UI state in remembered MutableState holders and passes several of
 * these holder objects to top-level suspend helpers such as refreshDevices and deleteDevices,
 * which write the reloaded lists back into them. Search, type changes and saves alter the query,
 * the type or the database. A LaunchedEffect or reloadAll then reloads the lists, and
 * buildDeviceDisplayItems turns them into cards on the next recomposition. Deletions wait for a
 * snackbar confirm, and connecting to a peer that needs an access key goes through a key dialog
 * first.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.russhwolf.settings.Settings
import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.Local
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.service.data.ConnectType
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.components.dialog.DeviceAccessKeyDialog
import com.teldalor.ui.components.dialog.DeviceBatchClientAccessDialog
import com.teldalor.ui.components.dialog.DeviceBatchServerAccessDialog
import com.teldalor.ui.components.dialog.DeviceEditDialog
import com.teldalor.ui.components.dialog.EditCombinedDeviceDialog
import com.teldalor.ui.components.dialog.SearchDialog
import com.teldalor.ui.components.drawer.DeviceConnectNewDialog
import com.teldalor.ui.components.model.buildDeviceConnectOptionsUiState
import com.teldalor.ui.components.model.buildDeviceRoleOptionsUiState
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.device.DeviceRoleState
import com.teldalor.ui.state.device.DeviceSettingsState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Device management screen: lists server, client and connected devices with search,
 * editing, multi-selection and batch actions.
 */
class DeviceScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        // The navigator must be provided by an enclosing composition; currentOrThrow fails when
        // none is present.
        val navigator = LocalAppNavigator.currentOrThrow
        // Every state holder comes from Koin. Beyond the remembered lists and flags below, the
        // screen keeps no device data of its own.
        val deviceState = koinInject<DeviceState>()
        val fileState = koinInject<FileState>()
        val database = koinInject<TeldaLorDatabase>()
        val deviceCertificateState = koinInject<DeviceCertificateState>()
        val deviceSettingsState = koinInject<DeviceSettingsState>()
        val deviceRoleState = koinInject<DeviceRoleState>()
        // Non-null while a newly found peer waits to be offered for connection; the dialog at the
        // end of Content reads it and consumes it.
        val pendingNewDevice by deviceState.pendingConnectNewDevice.collectAsState()
        // Keyed on the injected instance, so roles are refreshed when the screen enters
        // composition and not on every recomposition.
        LaunchedEffect(deviceRoleState) { deviceRoleState.refresh() }
        // Derived from deviceRoleState.roles on every recomposition and shared by the combined
        // edit dialog and the batch server dialog.
        val deviceRoleOptions = buildDeviceRoleOptionsUiState(deviceRoleState.roles)
        // Kept as a State rather than a delegated value, so syncEditedDeviceName and deleteDevices
        // can read the open desk at the moment they run.
        val deskType = fileState.deskType.collectAsState()
        var showSearchDialog by remember { mutableStateOf(false) }
        // searchQuery is the applied filter; searchDraft holds what is typed in the search dialog
        // until Search or reset is pressed.
        val searchQueryState = remember { mutableStateOf("") }
        var searchQuery by searchQueryState
        var searchDraft by remember { mutableStateOf("") }
        // The holder objects are kept, and not just their values, so the top-level suspend helpers
        // can replace the lists after a reload.
        val devicesState = remember { mutableStateOf(emptyList<Device>()) }
        val devices by devicesState
        val clientAccessDevicesState = remember { mutableStateOf(emptyList<DeviceJoinDeviceRole>()) }
        val clientAccessDevices by clientAccessDevicesState
        var showEditDialog by remember { mutableStateOf(false) }
        var selectedDevice by remember { mutableStateOf<Device?>(null) }
        // Set when a card that has server or client access is edited; while non-null,
        // EditCombinedDeviceDialog is shown.
        var selectedManagedItem by remember { mutableStateOf<DeviceDisplayItem?>(null) }
        var editedName by remember { mutableStateOf("") }
        val settings = koinInject<Settings>()
        // The type filter starts from the value stored in settings, so the last chosen type is
        // still in place when the screen opens again. deviceTypeRow writes it back.
        val deviceTypeState = remember { mutableStateOf(loadServerDeviceType(settings)) }
        var deviceType by deviceTypeState
        val selectionModeState = remember { mutableStateOf(false) }
        var selectionMode by selectionModeState
        // Holds DeviceDisplayItem ids, not database ids. The deviceIds of a combined item are
        // expanded only when a batch delete builds its id list.
        val selectedDeviceIdsState = remember { mutableStateOf(emptySet<String>()) }
        var selectedDeviceIds by selectedDeviceIdsState
        // The batch dialog flags are holders too, so the batch helpers can close their dialog
        // after applying a result.
        val showBatchServerAccessDialogState = remember { mutableStateOf(false) }
        var showBatchServerAccessDialog by showBatchServerAccessDialogState
        val showBatchClientAccessDialogState = remember { mutableStateOf(false) }
        var showBatchClientAccessDialog by showBatchClientAccessDialogState
        // Database rows for the peers currently in remoteDeviceConnections, filled in by the
        // effect further down.
        var incomingConnectedDevices by remember { mutableStateOf(emptyList<Device>()) }
        val scope = rememberCoroutineScope()
        // One host serves the delete confirmations and the connect and disconnect result messages.
        val snackbarHostState = remember { SnackbarHostState() }
        // Rebuilt on every recomposition from seven inputs, so a change to any list, the live
        // peers, the query or the type shows up without an explicit refresh.
        val displayItems = buildDeviceDisplayItems(
            serverDevices = devices,
            accessDevices = deviceSettingsState.devices,
            connectedServerDevices = clientAccessDevices,
            socketDevices = deviceState.socketDevices,
            incomingConnectedDevices = incomingConnectedDevices,
            searchQuery = searchQuery,
            deviceType = deviceType
        )
        // Only manageable items can be selected. Select-all and the pruning effect both work from
        // this set.
        val selectableDeviceIds = displayItems.filter { it.isManageable }
            .map { it.id }
            .toSet()
        // The items behind the current selection, in display order. Their count can differ from
        // selectedDeviceIds.size, and the batch dialogs and the bar are given both.
        val selectedDisplayItems = displayItems.filter {
            it.isManageable && it.id in selectedDeviceIds
        }
        val hasAllVisibleSelected = hasAllVisibleDevicesSelected(
            visibleDeviceIds = selectableDeviceIds,
            selectedDeviceIds = selectedDeviceIds
        )
        // The bottom bar appears only while selection mode is on and at least one item is
        // selected.
        val showBatchActions = selectionMode && selectedDeviceIds.isNotEmpty()
        // Reloads the saved devices and the access settings whenever the applied query or the type
        // changes. A blank query is sent as null.
        LaunchedEffect(searchQuery, deviceType) {
            // refreshDevices reads the query and the type from their holders, so it sees the
            // values that restarted this effect.
            refreshDevices(database, deviceTypeState, searchQueryState, devicesState)
            deviceSettingsState.readAll(searchQuery.ifBlank { null })
            refreshClientAccessDevices(database, searchQueryState, clientAccessDevicesState)
        }
        // The key is a fresh list of the connection ids, so the effect restarts only when those
        // ids change. Ids with no saved device row are dropped by mapNotNull.
        LaunchedEffect(deviceState.remoteDeviceConnections.keys.toList()) {
            incomingConnectedDevices = deviceState.remoteDeviceConnections.keys.mapNotNull {
                database.deviceQueries.queryById(it).executeAsOneOrNull()
            }
        }
        // Keeps the selection in line with what is visible. Example: with {a, b} selected and a
        // search that leaves only a selectable, the set becomes {a}. When nothing selectable is
        // left, selection mode is switched off, which also undoes entering selection mode on an
        // empty list.
        LaunchedEffect(selectableDeviceIds, selectionMode) {
            if (!selectionMode || selectableDeviceIds.isEmpty()) {
                selectedDeviceIds = emptySet()
                selectionMode = false
            } else {
                selectedDeviceIds = selectedDeviceIds.intersect(selectableDeviceIds)
            }
        }
        // Reloads everything a save or delete may have changed.
        suspend fun reloadAll() {
            deviceSettingsState.readAll(searchQuery.ifBlank { null })
            refreshDevices(database, deviceTypeState, searchQueryState, devicesState)
            refreshClientAccessDevices(database, searchQueryState, clientAccessDevicesState)
        }
        // Deletes after the snackbar's confirm (the whole devices unless [delete] says otherwise);
        // the selection is cleared afterwards.
        fun confirmDeviceDeletion(deviceIds: List<String>, message: String, delete: (suspend () -> Unit)? = null) {
            // Runs in the screen's coroutine scope, so the snackbar wait does not block the click.
            // Leaving the screen cancels the scope and, with it, any pending confirmation.
            scope.launch {
                // The result is ActionPerformed only when the delete action is tapped. Dismissal
                // or timeout ends the coroutine with nothing deleted.
                val result = snackbarHostState.showSnackbar(message, actionLabel = AppStrings.ui_delete, withDismissAction = true)
                if (result != SnackbarResult.ActionPerformed) return@launch
                // reloadAll returns Unit, so the elvis branch runs only when delete is null. In
                // that case deleteDevices removes the rows and the cached state for every id and
                // then refreshes the lists.
                delete?.let { it(); reloadAll() } ?: deleteDevices(deviceSettingsState, database, deviceState, deviceCertificateState, fileState, deskType,
                    deviceTypeState, searchQueryState, devicesState, clientAccessDevicesState, deviceIds)
                // The selection is cleared and selection mode left after either delete path,
                // including a single-card delete.
                clearSelection(selectedDeviceIdsState, selectionModeState, exitSelectionMode = true)
            }
        }
        // A peer that wants an access key is asked for it first; [connect] gets the key (null when none is wanted).
        var accessKeyDevice by remember { mutableStateOf<Pair<SocketDevice, suspend (String?) -> Unit>?>(null) }
        // When a key is needed, the pair is stored and the dialog below shows. Otherwise connect
        // runs at once with null, and runCatching catches any exception it throws without
        // reporting it.
        fun connectAskingKey(socketDevice: SocketDevice, connect: suspend (String?) -> Unit) {
            if (socketDevice.accessKey) accessKeyDevice = socketDevice to connect
            else scope.launch { runCatching { connect(null) } }
        }
        // The pending pair is cleared before connecting, so the dialog closes at once. Dismissing
        // drops the pair without connecting.
        accessKeyDevice?.let { (socketDevice, connect) ->
            DeviceAccessKeyDialog(
                deviceName = socketDevice.name,
                onConnect = { key ->
                    accessKeyDevice = null
                    scope.launch { runCatching { connect(key) } }
                },
                onDismiss = { accessKeyDevice = null },
            )
        }
        // Shown only while the flag is on and a device has been picked, so clearing either one
        // hides it.
        selectedDevice.takeIf { showEditDialog }?.let { currentDevice ->
            DeviceEditDialog(
                device = currentDevice,
                name = editedName,
                onNameChange = { editedName = it },
                onDismiss = { showEditDialog = false },
                onSave = { updatedDevice ->
                    scope.launch {
                        // The same trimmed name goes to the database and to the in-memory lists,
                        // so both hold the same text.
                        database.deviceQueries.updateName(editedName.trim(), updatedDevice.id)
                        syncEditedDeviceName(deviceState, fileState, deskType, updatedDevice.id, editedName.trim())
                        reloadAll()
                        // The dialog closes only after reloadAll has finished. A failure before
                        // that point leaves it open.
                        showEditDialog = false
                    }
                }
            )
        }
        if (showSearchDialog) {
            // Search and reset both clear the selection and leave selection mode before changing
            // searchQuery, which restarts the reload effect. Search applies the trimmed draft;
            // reset empties both the draft and the query, so every name matches again.
            SearchDialog(
                title = AppStrings.ui_search_device,
                searchText = searchDraft,
                onValueChange = { searchDraft = it },
                onSearch = {
                    selectedDeviceIds = emptySet()
                    selectionMode = false
                    searchQuery = searchDraft.trim()
                    showSearchDialog = false
                },
                onDismiss = { showSearchDialog = false },
                label = AppStrings.ui_device_name,
                dismissLabel = AppStrings.ui_reset,
                onDismissRequest = {
                    selectedDeviceIds = emptySet()
                    selectionMode = false
                    searchDraft = ""
                    searchQuery = ""
                    showSearchDialog = false
                },
            )
        }
        selectedManagedItem?.let { item ->
            EditCombinedDeviceDialog(
                deviceName = item.name,
                serverAccess = item.serverAccess,
                clientAccess = item.clientAccess,
                roleOptions = deviceRoleOptions,
                onDismiss = { selectedManagedItem = null },
                onEdit = { result ->
                    scope.launch {
                        // A combined item may stand for several device rows.
                        val ids = item.deviceIds.ifEmpty { listOf(item.id) }
                        // Renames only when the trimmed name is non-blank and differs from the
                        // current one. Example: " Lab " for an item named "Lab" trims to "Lab" and
                        // is skipped, while "Lab 2" renames every row in ids and syncs each one.
                        result.name.trim().takeIf { it.isNotBlank() && it != item.name }?.let { name ->
                            ids.forEach { deviceId ->
                                database.deviceQueries.updateName(name, deviceId)
                                syncEditedDeviceName(deviceState, fileState, deskType, deviceId, name)
                            }
                        }
                        // A null access type leaves that side untouched. The server upsert carries
                        // the role id, and a non-null role is also stored as the device
                        // permission.
                        result.serverAccessType?.let { connectType ->
                            deviceSettingsState.upsertDeviceAccess(item.id, item.name, DeviceCategory.SERVER, connectType, result.serverRoleId)
                            result.serverRoleId?.let { deviceCertificateState.setDevicePermission(item.id, it) }
                        }
                        result.clientAccessType?.let { connectType ->
                            deviceSettingsState.upsertDeviceAccess(item.id, item.name, DeviceCategory.CLIENT, connectType)
                        }
                        // A single reload runs after all updates, and only then does the dialog
                        // close.
                        reloadAll()
                        selectedManagedItem = null
                    }
                }
            )
        }
        if (showBatchServerAccessDialog) {
            // selectedDisplayItems is read at this recomposition. The batch helper applies the
            // result to those items, reloads through the passed holders and resets the selection
            // and the dialog flag.
            DeviceBatchServerAccessDialog(
                selectedCount = selectedDeviceIds.size,
                displayCount = selectedDisplayItems.size,
                serverOptions = buildDeviceConnectOptionsUiState(serverConnectTypeNameMap),
                roleOptions = deviceRoleOptions,
                onDismiss = { showBatchServerAccessDialog = false },
                onEdit = { result ->
                    scope.launch {
                        applyBatchServerAccess(
                            selectedDisplayItems, deviceSettingsState, result, deviceCertificateState, database,
                            deviceTypeState, searchQueryState, devicesState, clientAccessDevicesState,
                            selectedDeviceIdsState, selectionModeState, showBatchServerAccessDialogState
                        )
                    }
                }
            )
        }
        if (showBatchClientAccessDialog) {
            // A null result from this dialog starts no work, so the selection and the dialog flag
            // stay as they are.
            DeviceBatchClientAccessDialog(
                selectedCount = selectedDeviceIds.size,
                displayCount = selectedDisplayItems.size,
                clientOptions = buildDeviceConnectOptionsUiState(clientConnectTypeNameMap),
                onDismiss = { showBatchClientAccessDialog = false },
                onEdit = { result ->
                    if (result != null) scope.launch {
                        // Gets the same holders as the server variant, apart from the certificate
                        // state, which is not passed here.
                        applyBatchClientAccess(
                            selectedDisplayItems, deviceSettingsState, result, database,
                            deviceTypeState, searchQueryState, devicesState, clientAccessDevicesState,
                            selectedDeviceIdsState, selectionModeState, showBatchClientAccessDialogState
                        )
                    }
                }
            )
        }
        AppScaffold(topBar = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // In selection mode the leading button leaves the mode and clears the selection
                // instead of navigating back.
                if (selectionMode) {
                    IconButton(onClick = {
                        selectedDeviceIds = emptySet()
                        selectionMode = false
                    }) { Icon(Icons.Default.Close, AppStrings.ui_exit_device_selection) }
                } else {
                    IconButton(onClick = { navigator.pop() }) { Icon(Icons.Default.NavigateBefore, AppStrings.ui_back) }
                }
                if (selectionMode) {
                    // Counts selected display items, not the database rows behind them.
                    Text(AppStrings.ui_arg0_devices_selected.format(selectedDeviceIds.size.toString()), fontWeight = FontWeight.Bold)
                } else {
                    Text(AppStrings.ui_device_management)
                }
                Spacer(modifier = Modifier.weight(1f))
                if (selectionMode) {
                    // Toggles between all and none of the selectable items. Example: with 3
                    // selectable and 2 selected, a press selects all 3, and a second press clears
                    // the set.
                    IconButton(onClick = {
                        selectedDeviceIds = if (hasAllVisibleSelected) emptySet() else selectableDeviceIds
                    }) {
                        Icon(Icons.Default.SelectAll, if (hasAllVisibleSelected) AppStrings.ui_deselect_all else AppStrings.ui_select_all)
                    }
                } else {
                    // Entering selection mode starts with nothing selected. When no item is
                    // selectable, the pruning effect switches the mode off again.
                    IconButton(onClick = {
                        selectionMode = true
                        selectedDeviceIds = emptySet()
                    }) { Icon(Icons.Default.SelectAll, AppStrings.ui_enter_multi_select_mode) }
                }
                // Seeds the dialog with the applied query, so an unapplied earlier draft is not
                // shown.
                IconButton(onClick = {
                    searchDraft = searchQuery
                    showSearchDialog = true
                }) { Icon(Icons.Default.Search, AppStrings.ui_search_devices) }
            }
        }, bottomBar = {
            if (showBatchActions) {
                // Expands combined items into database ids. Example: an item with deviceIds [a, b]
                // plus an item with none and id c gives [a, b, c]. The three delete actions use
                // this list.
                val selectedIds = selectedDisplayItems.flatMap { it.deviceIds.ifEmpty { listOf(it.id) } }
                // The number of selected cards, used in the confirm messages, while selectedIds
                // may be longer.
                val count = selectedDisplayItems.size.toString()
                // canEditOrConnect is passed as a constant true, so the bar does not depend on
                // what the selected items are.
                DeviceBatchActionsBar(
                    selectedCount = selectedDeviceIds.size,
                    displayCount = selectedDisplayItems.size,
                    canEditOrConnect = true,
                    onEditServer = { showBatchServerAccessDialog = true },
                    onEditClient = { showBatchClientAccessDialog = true },
                    onConnect = {
                        // Only devices seen live can be reached; the snackbar tells how many connected.
                        val socketDevices = selectedDisplayItems.mapNotNull { it.socketDevice }
                        clearSelection(selectedDeviceIdsState, selectionModeState, exitSelectionMode = true)
                        scope.launch { snackbarHostState.showSnackbar(connectSelectedDevices(socketDevices, deviceState)) }
                    },
                    onDeleteServer = {
                        confirmDeviceDeletion(selectedIds, AppStrings.ui_delete_server_access_arg0.format(count)) {
                            // With a custom delete, confirmDeviceDeletion runs it and then
                            // reloadAll, not deleteDevices, so the cache clearing done by
                            // deleteDevices does not run on this path.
                            deleteServerAccessAndDevice(selectedIds, database)
                        }
                    },
                    onDisconnect = {
                        val message = disconnectSelectedClient(selectedDisplayItems.mapNotNull { it.socketDevice }, deviceState)
                        clearSelection(selectedDeviceIdsState, selectionModeState, exitSelectionMode = true)
                        scope.launch { snackbarHostState.showSnackbar(message) }
                    },
                    onDeleteClient = {
                        confirmDeviceDeletion(selectedIds, AppStrings.ui_delete_client_access_arg0.format(count)) {
                            // Follows the same path as the server variant: the given delete runs,
                            // then reloadAll, then the selection is cleared.
                            deleteClientAccessAndDevice(selectedIds, database)
                        }
                    },
                    onDeleteAll = { confirmDeviceDeletion(selectedIds, AppStrings.ui_delete_devices_arg0.format(count)) },
                )
            }
        }, snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }, floatingActionButton = {
            // The roles button appears only outside selection mode.
            if (!selectionMode) {
                // Pushes DeviceRoleScreen on top of this screen through the shared navigator.
                ExtendedFloatingActionButton(
                    icon = { Icon(Icons.Default.Group, contentDescription = AppStrings.ui_device_role) },
                    text = { Text(AppStrings.ui_device_role) },
                    onClick = { navigator.push(DeviceRoleScreen()) },
                )
            }
        }) { paddingValues: PaddingValues ->
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 320.dp),
                modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = 8.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The type filter is the first grid item and spans every column, so it scrolls
                // together with the cards.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    deviceTypeRow(deviceTypeState, selectedDeviceIdsState, selectionModeState, settings)
                }
                // The empty text shows only when there are no display items.
                if (displayItems.isEmpty()) {
                    // Spans every column, like the type row, and appears in addition to it.
                    item(span = { GridItemSpan(maxLineSpan) }) { Text(AppStrings.ui_empty, Modifier.padding(16.dp)) }
                }
                // Items are keyed by id, and Compose requires unique keys in a lazy grid, so ids
                // must be unique among displayItems.
                items(items = displayItems, key = { it.id }) { item: DeviceDisplayItem ->
                    DeviceListItem(
                        item = item,
                        selectionMode = selectionMode,
                        isSelected = item.id in selectedDeviceIds,
                        onSelectionToggle = {
                            if (item.isManageable) {
                                // A tap turns selection mode on if it was off and toggles the
                                // card's id. Cards that are not manageable ignore the tap.
                                selectionMode = true
                                selectedDeviceIds = if (item.id in selectedDeviceIds) {
                                    selectedDeviceIds - item.id
                                } else {
                                    selectedDeviceIds + item.id
                                }
                            }
                        },
                        onEditClick = {
                            // A device with access entries opens the combined edit; a plain one is renamed.
                            if (item.serverAccess != null || item.clientAccess != null) {
                                // Any access entry routes to the combined dialog. Otherwise only
                                // items backed by a saved device open the rename dialog, and the
                                // rest do nothing.
                                selectedManagedItem = item
                            } else item.device?.let { server ->
                                selectedDevice = server
                                // Seeds the editable name with the stored name, so the rename
                                // dialog opens with the current text.
                                editedName = server.name
                                showEditDialog = true
                            }
                        },
                        onDeleteClick = {
                            confirmDeviceDeletion(item.deviceIds.ifEmpty { listOf(item.id) }, AppStrings.ui_delete_device_arg0.format(item.name))
                        },
                        onForceCloseIncoming = {
                            scope.launch { deviceCertificateState.removeDeviceToken(item.id) }
                        },
                        onIncomingDisconnect = {
                            scope.launch { deviceCertificateState.removeDeviceToken(item.id) }
                        },
                        onForceCloseOutgoing = {
                            item.socketDevice?.let { deviceState.disconnectSocketDevice(it) }
                        },
                        onQuickUpdateAccess = { category, connectType ->
                            scope.launch {
                                // The role is kept for SERVER only.
                                deviceSettingsState.upsertDeviceAccess(item.id, item.name, category, connectType)
                                deviceSettingsState.refresh()
                            }
                        },
                        onOutgoingPrimaryAction = { socketDevice ->
                            when (socketDevice.connectType) {
                                // A connected peer becomes the open desk and the screen closes. A
                                // peer that is still loading is cancelled through disconnect. Any
                                // other state starts a connection, asking for a key first when the
                                // peer needs one. The Connect case does nothing when the id is not
                                // in deviceState.devices.
                                ConnectType.Connect -> deviceState.devices.find { it.id == socketDevice.id }?.let {
                                    fileState.updateDesk(FileProtocol.Device, it)
                                    navigator.pop()
                                }
                                ConnectType.Loading -> deviceState.disconnectSocketDevice(socketDevice)
                                else -> connectAskingKey(socketDevice) { deviceState.connect(socketDevice, accessKey = it) }
                            }
                        },
                    )
                }
            }
        }
        // The pending device is consumed both before connecting and on dismiss, so the same peer
        // is not offered twice.
        pendingNewDevice?.let { newDevice ->
            DeviceConnectNewDialog(
                device = newDevice,
                onConnect = {
                    deviceState.consumeConnectNewDevice()
                    connectAskingKey(newDevice) { deviceState.connect(newDevice, accessKey = it) }
                },
                onDismiss = {
                    deviceState.consumeConnectNewDevice()
                }
            )
        }
    }

    /**
     * Full-width device type filter for the device list grid.
     */
    @Composable
    private fun deviceTypeRow(
        deviceType: MutableState<DeviceType?>,
        selectedDeviceIds: MutableState<Set<String>>,
        selectionMode: MutableState<Boolean>,
        settings: Settings,
    ) {
        // One segmented button is drawn for each entry in defaultDeviceTypeOptions; each entry
        // destructures into a filter value and its label.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // itemShape gets the index and the count so the buttons at each end take the edge
            // shapes. A tap clears the selection but keeps selection mode, sets the filter and
            // saves it, and the filter change restarts the reload effect.
            defaultDeviceTypeOptions.forEachIndexed { index, (value, label) ->
                SegmentedButton(
                    selected = deviceType.value == value,
                    onClick = {
                        clearSelection(selectedDeviceIds, selectionMode)
                        deviceType.value = value
                        saveServerDeviceType(settings, value)
                    },
                    shape = SegmentedButtonDefaults.itemShape(
                        index = index,
                        count = defaultDeviceTypeOptions.size,
                    ),
                    label = { Text(label) },
                )
            }
        }
    }

    /**
     * Draws one device card with the selection checkbox, status icon and badge, role and session
     * chips, permission toggles, connection buttons and edit and delete icons. It changes no state
     * itself: every action goes through a callback, and the edit, delete and connection controls
     * are hidden in selection mode.
     */
    @Composable
    private fun DeviceListItem(
        item: DeviceDisplayItem,
        selectionMode: Boolean,
        isSelected: Boolean,
        onSelectionToggle: () -> Unit,
        onEditClick: () -> Unit,
        onDeleteClick: () -> Unit,
        onForceCloseIncoming: () -> Unit,
        onForceCloseOutgoing: () -> Unit,
        onQuickUpdateAccess: (DeviceCategory, DeviceConnectType) -> Unit,
        onOutgoingPrimaryAction: (SocketDevice) -> Unit,
        onIncomingDisconnect: () -> Unit
    ) {
        Card(
            modifier = if (selectionMode && item.isManageable) {
                // The card itself is clickable only for manageable items in selection mode; the
                // test tag is set either way.
                Modifier.fillMaxWidth().testTag("device:${item.id}").clickable(onClick = onSelectionToggle)
            } else {
                Modifier.fillMaxWidth().testTag("device:${item.id}")
            },
            colors = CardDefaults.cardColors(
                containerColor = when {
                    // Checked in order, so selection wins over an incoming session, which wins
                    // over a connected state; all other cards use the plain surface colour.
                    isSelected -> MaterialTheme.colorScheme.secondaryContainer
                    item.hasIncomingConnection -> MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.42f)
                    item.isConnected -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.34f)
                    else -> MaterialTheme.colorScheme.surface
                }
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 0.dp
            )
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cards that are not manageable get a wider spacer instead of a checkbox.
                    // enabled is always true here, because the branch already requires
                    // isManageable.
                    if (selectionMode) {
                        if (item.isManageable) {
                            Checkbox(
                                checked = isSelected,
                                onCheckedChange = { onSelectionToggle() },
                                enabled = item.isManageable
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                        } else {
                            Spacer(modifier = Modifier.width(12.dp))
                        }
                    }

                    // Local devices show a phone icon and all others a computer icon. The tint is
                    // SuccessColor only when the item is online.
                    Icon(
                        imageVector = if (item.isLocal) Icons.Default.Phone else Icons.Default.Computer,
                        contentDescription = null,
                        tint = if (item.isOnline) {
                            SuccessColor
                        } else {
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                        },
                        modifier = Modifier.size(32.dp)
                    )
                    Spacer(modifier = Modifier.width(12.dp))

                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = item.displayName,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.weight(1f)
                            )
                            // Local devices show a dot and the local label, online ones a dot and
                            // the online label, and the rest only a faded dot with no text. Local
                            // is checked first, so a local device never shows the online label.
                            if (item.isLocal) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(
                                        modifier = Modifier
                                            .size(10.dp)
                                            .background(
                                                color = SuccessColor,
                                                shape = CircleShape
                                            )
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text(
                                        text = AppStrings.ui_local,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            } else if (item.isOnline) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(
                                            modifier = Modifier
                                                .size(10.dp)
                                                .background(
                                                    color = SuccessColor,
                                                    shape = CircleShape
                                                )
                                        )
                                    Spacer(modifier = Modifier.width(4.dp))
                                        Text(
                                            text = AppStrings.ui_online,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            } else {
                                Box(
                                    modifier = Modifier
                                        .size(10.dp)
                                        .background(
                                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                                            shape = CircleShape
                                        )
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(4.dp))

                        // The server and client branches exclude each other, and an item that is
                        // neither gets no chips.
                        if (item.isServer) {
                            // An incoming session is named ahead of an outgoing one when both
                            // flags are set.
                            val sessionLabel = when {
                                item.hasIncomingConnection -> AppStrings.ui_incoming_session
                                item.hasOutgoingConnection -> AppStrings.ui_outgoing_session
                                else -> null
                            }
                            val sessionColor = if (item.hasIncomingConnection) {
                                MaterialTheme.colorScheme.tertiary
                            } else {
                                MaterialTheme.colorScheme.primary
                            }

                            DeviceMetaChip(
                                label = AppStrings.ui_server_device,
                                color = if (item.isOnline) SuccessColor else MaterialTheme.colorScheme.outline,
                                expressive = false
                            )
                            sessionLabel?.let {
                                DeviceMetaChip(
                                    label = it,
                                    color = sessionColor,
                                    expressive = false
                                )
                            }
                        } else if (item.isClient) {
                            // A client card gets an extra chip that tells whether caching to the
                            // server is allowed, drawn in the error colour when it is not.
                            val accessLabel = if (item.canCacheToServer) {
                                AppStrings.ui_can_receive
                            } else {
                                AppStrings.ui_receive_blocked
                            }
                            val sessionLabel = when {
                                item.hasIncomingConnection -> AppStrings.ui_incoming_session
                                item.hasOutgoingConnection -> AppStrings.ui_outgoing_session
                                else -> null
                            }
                            val sessionColor = if (item.hasIncomingConnection) {
                                MaterialTheme.colorScheme.tertiary
                            } else {
                                MaterialTheme.colorScheme.primary
                            }

                            DeviceMetaChip(
                                label = AppStrings.ui_client_device,
                                color = if (item.isOnline) SuccessColor else MaterialTheme.colorScheme.outline,
                                expressive = false
                            )
                            DeviceMetaChip(
                                label = accessLabel,
                                color = if (item.canCacheToServer) {
                                    SuccessColor
                                } else {
                                    MaterialTheme.colorScheme.error
                                },
                                expressive = false
                            )
                            sessionLabel?.let {
                                DeviceMetaChip(
                                    label = it,
                                    color = sessionColor,
                                    expressive = false
                                )
                            }
                        }

                        // The first toggle always writes the CLIENT category through the quick
                        // update callback, storing APPROVED when switched on and REJECTED when
                        // off. Only its label depends on whether the item is a server.
                        if (item.shouldShowOutgoingPermissionRow) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = AppStrings.ui_permissions,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            DeviceOutgoingPermissionToggle(
                                checked = item.canCacheToServer,
                                enabled = item.canEdit,
                                label = if (item.isServer) AppStrings.ui_allow_pull else AppStrings.ui_allow_cache,
                                onCheckedChange = { nextCanCache ->
                                    onQuickUpdateAccess(
                                        DeviceCategory.CLIENT,
                                        if (nextCanCache) DeviceConnectType.APPROVED else DeviceConnectType.REJECTED
                                    )
                                }
                            )
                            // For servers the second toggle follows canReceiveCache and needs a
                            // live socket device. Switching it on runs the outgoing primary
                            // action, whose effect depends on the peer's connect type; switching
                            // it off closes the outgoing connection.
                            if (item.isServer) {
                                DeviceOutgoingPermissionToggle(
                                    checked = item.canReceiveCache,
                                    enabled = item.socketDevice != null,
                                    label = AppStrings.ui_allow_background_batch_receive,
                                    onCheckedChange = { nextCanReceive ->
                                        item.socketDevice?.let { socketDevice ->
                                            if (nextCanReceive) {
                                                onOutgoingPrimaryAction(socketDevice)
                                            } else {
                                                onForceCloseOutgoing()
                                            }
                                        }
                                    }
                                )
                            } else if (item.socketDevice?.connectType == ConnectType.Connect) {
                                // For a connected peer that is not a server, the toggle is always
                                // drawn on, and any change closes the outgoing connection.
                                DeviceOutgoingPermissionToggle(
                                    checked = true,
                                    enabled = true,
                                    label = AppStrings.ui_allow_background_batch_receive,
                                    onCheckedChange = {
                                        onForceCloseOutgoing()
                                    }
                                )
                            }
                        } else if (item.connectType != null) {
                            // Without a permission row, a non-null connect type is shown as plain
                            // text instead.
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = item.connectType?.displayText().orEmpty(),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }

                        // When both flags are set, the outgoing actions take precedence over the
                        // incoming one.
                        if (!selectionMode && item.shouldShowConnectionActions) {
                            Spacer(modifier = Modifier.height(10.dp))
                            if (item.hasOutgoingConnection) {
                                val socketDevice = item.socketDevice
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // The primary button needs a socket device, while the force
                                    // close button is shown either way.
                                    if (socketDevice != null) {
                                        OutlinedButton(
                                            onClick = { onOutgoingPrimaryAction(socketDevice) },
                                            modifier = Modifier.weight(1f)
                                        ) {
                                            Text(item.primaryActionLabel)
                                        }
                                    }
                                    Button(
                                        onClick = onForceCloseOutgoing,
                                        modifier = Modifier.weight(1f)
                                    ) {
                                        Text(AppStrings.ui_force_close_outgoing)
                                    }
                                }
                            } else if (item.hasIncomingConnection) {
                                // The incoming force close button appears only when the item has a
                                // database id. Its callback removes the token for item.id.
                                item.databaseDeviceId?.let {
                                    Button(
                                        onClick = onForceCloseIncoming,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(40.dp)
                                    ) {
                                        Text(AppStrings.ui_force_close_incoming)
                                    }
                                }
                            }
                        }
                    }

                    // Hidden in selection mode, so a tap there can only toggle selection.
                    if (!selectionMode && item.canEdit) {
                        IconButton(onClick = onEditClick, modifier = Modifier.size(36.dp)) {
                            Icon(
                                imageVector = Icons.Default.Edit,
                                contentDescription = AppStrings.ui_edit,
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }

                    // Like the edit icon, it is hidden in selection mode. The delete still waits
                    // for the snackbar confirm.
                    if (!selectionMode && item.canDelete) {
                        IconButton(onClick = onDeleteClick, modifier = Modifier.size(36.dp)) {
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = AppStrings.ui_delete,
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
            }
        }
    }

}

/**
 * Shared by online icons, status dots, online role chips and allowed-cache chips, so they all keep
 * the same colour.
 */
private val SuccessColor = Color(0xFF2E7D32)

/**
 * A small label with a coloured dot; [expressive] fills it with the colour.
 */
@Composable
private fun DeviceMetaChip(label: String, color: Color, expressive: Boolean) {
    // The outer padding spaces the chips apart, and the background plus the inner padding form the
    // pill, which is transparent unless expressive. Every call in this file passes expressive =
    // false.
    Row(
        modifier = Modifier.padding(end = 6.dp, bottom = 2.dp)
            .background(if (expressive) color.copy(alpha = 0.15f) else Color.Transparent, CircleShape)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).background(color, CircleShape))
        Spacer(Modifier.width(4.dp))
        Text(label, style = MaterialTheme.typography.labelSmall, color = color)
    }
}

/**
 * Clears the selection; selection mode stays on unless [exitSelectionMode].
 */
internal fun clearSelection(
    selectedDeviceIdsState: MutableState<Set<String>>,
    selectionModeState: MutableState<Boolean>,
    exitSelectionMode: Boolean = false,
) {
    // By default the mode is left on, so changing the type filter keeps the user in selection mode
    // with an empty set.
    selectedDeviceIdsState.value = emptySet()
    if (exitSelectionMode) {
        selectionModeState.value = false
    }
}

/**
 * Reloads the saved devices whose name holds the search query and of the chosen type (null = all).
 */
internal suspend fun refreshDevices(
    database: TeldaLorDatabase,
    deviceTypeState: MutableState<DeviceType?>,
    searchQueryState: MutableState<String>,
    devicesState: MutableState<List<Device>>,
) {
    // All rows are loaded and then filtered in memory. An empty query matches every name, since
    // contains("") is true, and a null type keeps every type. Example: with query "lab" and type
    // X, "Main Lab" stays only if its stored type string equals X.name.
    val nameQuery = searchQueryState.value
    devicesState.value = database.deviceQueries.selectAll().executeAsList().filter {
        it.name.contains(nameQuery, ignoreCase = true) && (deviceTypeState.value == null || it.type == deviceTypeState.value?.name)
    }
}

/**
 * Reloads the client access rows whose device name holds the search query.
 */
internal suspend fun refreshClientAccessDevices(
    database: TeldaLorDatabase,
    searchQueryState: MutableState<String>,
    clientAccessDevicesState: MutableState<List<DeviceJoinDeviceRole>>,
) {
    // Keeps only CLIENT rows, matched by name the same way as refreshDevices.
    // DeviceConnectType.valueOf throws IllegalArgumentException when a stored connect type matches
    // no constant.
    clientAccessDevicesState.value = database.deviceConnectQueries.selectAccess().executeAsList()
        .filter { it.category == DeviceCategory.CLIENT.name && it.name.contains(searchQueryState.value, ignoreCase = true) }
        .map { DeviceJoinDeviceRole(it.deviceId, it.deviceId, it.name, DeviceCategory.CLIENT, DeviceConnectType.valueOf(it.connectType), it.roleId) }
}

/**
 * Copies a rename into the in-memory lists and the open desk, so they show the name just written
 * to the database.
 */
private fun syncEditedDeviceName(
    deviceState: DeviceState,
    fileState: FileState,
    deskType: State<DiskBase?>,
    deviceId: String,
    updatedName: String,
) {
    // A rename must reach socketDevices and devices, or the lists disagree about the
    // name. Each list is skipped when the id is absent.
    deviceState.socketDevices.indexOfFirst { it.id == deviceId }.takeIf { it >= 0 }?.let { index ->
        deviceState.socketDevices[index] = deviceState.socketDevices[index].copy(name = updatedName)
    }
    deviceState.devices.indexOfFirst { it.id == deviceId }.takeIf { it >= 0 }?.let { index ->
        deviceState.devices[index] = deviceState.devices[index].copy(name = updatedName)
    }

    // Only a desk that is a device with the renamed id is replaced, by a renamed copy; other desk
    // types are left as they are.
    when (val currentDeskType = deskType.value) {
        is com.teldalor.data.main.device.Device -> {
            if (currentDeskType.id == deviceId) {
                fileState.updateDesk(
                    FileProtocol.Device,
                    currentDeskType.copy(name = updatedName),
                )
            }
        }

        else -> Unit
    }
}

/**
 * Removes every in-memory trace of one device: socket peers, remote connections, known devices,
 * its token and its trusted certificate.
 */
private suspend fun removeDeviceFromCaches(
    deviceState: DeviceState,
    deviceCertificateState: DeviceCertificateState,
    fileState: FileState,
    deskTypeDelegate: State<DiskBase?>,
    deviceId: String,
) {
    deviceState.socketDevices.removeAll { it.id == deviceId }
    deviceState.remoteDeviceConnections.remove(deviceId)
    deviceState.devices.removeAll { it.id == deviceId }
    deviceCertificateState.removeDeviceToken(deviceId)
    deviceState.trustedCertificates.remove(deviceId)

    // Fall back to the local disk when the removed device is the one currently open
    if ((deskTypeDelegate.value as? com.teldalor.data.main.device.Device)?.id == deviceId) {
        fileState.updateDesk(FileProtocol.Local, Local())
    }
}

/**
 * Deletes a batch of devices, then reloads the lists a single time at the end.
 */
private suspend fun deleteDevices(
    deviceSettingsState: DeviceSettingsState,
    database: TeldaLorDatabase,
    deviceState: DeviceState,
    deviceCertificateState: DeviceCertificateState,
    fileState: FileState,
    deskTypeDelegate: State<DiskBase?>,
    deviceTypeDelegate: MutableState<DeviceType?>,
    searchQueryDelegate: MutableState<String>,
    devicesDelegate: MutableState<List<Device>>,
    clientAccessDevicesDelegate: MutableState<List<DeviceJoinDeviceRole>>,
    deviceIds: Collection<String>,
) {
    // distinct deletes a repeated id only once. Example: [a, a, b] deletes a and b, clears their
    // caches, then reloads once.
    deviceIds.distinct().forEach { deviceId ->
        database.deviceQueries.deleteById(deviceId)
        // The device row and its connect row are both deleted, so no access entry is left for a
        // removed device.
        database.deviceConnectQueries.deleteById(deviceId)
        removeDeviceFromCaches(deviceState, deviceCertificateState, fileState, deskTypeDelegate, deviceId)
    }
    // Covers the same lists as reloadAll, but the access settings are refreshed last through
    // refresh instead of readAll with the query.
    refreshDevices(database, deviceTypeDelegate, searchQueryDelegate, devicesDelegate)
    refreshClientAccessDevices(database, searchQueryDelegate, clientAccessDevicesDelegate)
    deviceSettingsState.refresh()
}

/**
 * Lays a switch and its label out in one row. Only the switch toggles; the label is not clickable.
 */
@Composable
private fun DeviceOutgoingPermissionToggle(
    checked: Boolean,
    enabled: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fully qualified, but it is the same Switch as the imported one.
        androidx.compose.material3.Switch(
            checked = checked,
            enabled = enabled,
            onCheckedChange = onCheckedChange
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

