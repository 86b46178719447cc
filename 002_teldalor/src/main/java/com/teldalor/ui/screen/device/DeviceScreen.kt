package com.teldalor.ui.screen.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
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
import com.teldalor.ui.navigation.getCurrentOrThrow
import com.teldalor.ui.navigation.localAppNavigator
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
        val navigator = getCurrentOrThrow(localAppNavigator)
        val deviceState = koinInject<DeviceState>()
        val fileState = koinInject<FileState>()
        val database = koinInject<TeldaLorDatabase>()
        val deviceCertificateState = koinInject<DeviceCertificateState>()
        val deviceSettingsState = koinInject<DeviceSettingsState>()
        val deviceRoleState = koinInject<DeviceRoleState>()
        val pendingNewDevice by deviceState.pendingConnectNewDevice.collectAsState()
        LaunchedEffect(deviceRoleState) { deviceRoleState.refreshRoles() }
        val deviceRoleOptions = buildDeviceRoleOptionsUiState(deviceRoleState.roles)
        val deskType by fileState.deskType.collectAsState()
        var showSearchDialog by remember { mutableStateOf(false) }
        var searchQuery by remember { mutableStateOf("") }
        var searchDraft by remember { mutableStateOf("") }
        var devices by remember { mutableStateOf(emptyList<DeviceJoinDeviceRole>()) }
        var clientAccessDevices by remember { mutableStateOf(emptyList<DeviceJoinDeviceRole>()) }
        var showEditDialog by remember { mutableStateOf(false) }
        var selectedDevice by remember { mutableStateOf<Device?>(null) }
        var selectedManagedItem by remember { mutableStateOf<DeviceDisplayItem?>(null) }
        var editedName by remember { mutableStateOf("") }
        var deviceType by remember { mutableStateOf<String?>(null) }
        var selectionMode by remember { mutableStateOf(false) }
        var selectedDeviceIds by remember { mutableStateOf(emptySet<String>()) }
        var showBatchServerAccessDialog by remember { mutableStateOf(false) }
        var showBatchClientAccessDialog by remember { mutableStateOf(false) }
        var incomingConnectedDevices by remember { mutableStateOf(emptyList<DeviceJoinDeviceRole>()) }
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // Access settings indexed by device id. A duplicate id keeps the last entry.
        val accessDevicesById = deviceSettingsState.devices.associateBy { it.id }
        val displayItems = buildDeviceDisplayItems(
            serverDevices = devices,
            accessDevicesById = accessDevicesById,
            connectedServerDevices = clientAccessDevices,
            socketDevices = deviceState.socketDevices,
            incomingConnectedDevices = incomingConnectedDevices,
            searchQuery = searchQuery,
            deviceType = deviceType
        )
        // Only manageable items can be selected. This set feeds select-all and the pruning effect
        // below.
        val selectableDeviceIds = displayItems.filter { it.isManageable() }
            .map { it.id }
            .toSet()
        val selectedDisplayItems = displayItems.filter {
            it.isManageable() && it.id in selectedDeviceIds
        }
        // True when every manageable visible item is selected. It decides whether the top-bar
        // button selects all or clears the selection.
        val hasAllVisibleSelected = hasAllVisibleDevicesSelected(
            visibleIds = selectableDeviceIds,
            selectedIds = selectedDeviceIds
        )
        // The bottom bar appears only while in selection mode with at least one item chosen.
        val showBatchActions = selectionMode && selectedDeviceIds.isNotEmpty()
        // Runs once per entry into the screen. The stored type is read first and passed directly
        // to the query, because the deviceType state has not been updated yet within this
        // coroutine.
        LaunchedEffect(Unit) {
            val storedType = loadServerDeviceType(database)
            deviceType = storedType
            devices = queryServerDevices(
                database = database,
                searchQuery = searchQuery,
                deviceType = storedType
            )
        }
        // Reloads the access settings whenever the applied query changes. A blank query is sent as
        // null. The connected-server list here is always fetched unfiltered.
        LaunchedEffect(searchQuery) {
            deviceSettingsState.readAll(searchQuery.ifBlank { null })
            clientAccessDevices = queryConnectedServerDevices(
                database = database,
                searchQuery = ""
            )
        }
        // Keyed on a snapshot list of the connection keys, so the effect restarts only when the
        // set of remote connections changes, not on every recomposition.
        LaunchedEffect(deviceState.remoteDeviceConnections.keys.toList()) {
            incomingConnectedDevices = queryIncomingConnectedDevices(
                database = database,
                connectedDeviceIds = deviceState.remoteDeviceConnections.keys
            )
        }
        // Selection is pruned whenever the set of manageable visible items changes, such as after
        // a search, reload or delete. If selection mode is off or nothing visible can be managed,
        // both the set and the mode are cleared. Otherwise ids that are no longer visible are
        // dropped, so batch actions never act on items the user cannot see.
        LaunchedEffect(selectableDeviceIds, selectionMode) {
            if (!selectionMode || selectableDeviceIds.isEmpty()) {
                selectedDeviceIds = emptySet()
                selectionMode = false
            } else {
                selectedDeviceIds = selectedDeviceIds.intersect(selectableDeviceIds)
            }
        }
        selectedDevice.takeIf { showEditDialog }?.let { currentDevice ->
            DeviceEditDialog(
                device = currentDevice,
                name = editedName,
                onNameChange = { editedName = it },
                onDismiss = { showEditDialog = false },
                onSave = { updatedDevice ->
                    scope.launch {
                        // The name comes from the dialog's edit state, while the id comes from the
                        // device the dialog hands back.
                        database.deviceQueries.updateName(editedName, updatedDevice.id)
                        deviceSettingsState.readAll(searchQuery.ifBlank { null })
                        deviceState.reloadDevices()
                        fileState.reloadRepositories()
                        // The type loaded earlier is reused when present. Otherwise it is read
                        // from the database again.
                        val storedType = deviceType ?: loadServerDeviceType(database)
                        devices = queryServerDevices(
                            database = database,
                            searchQuery = searchQuery,
                            deviceType = storedType
                        )
                        showEditDialog = false
                    }
                }
            )
        }
        if (showSearchDialog) {
            SearchDialog(
                title = AppStrings.ui_search_device,
                query = searchDraft,
                onQueryChange = { searchDraft = it },
                onSearch = {
                    selectedDeviceIds = emptySet()
                    selectionMode = false
                    searchQuery = searchDraft
                    scope.launch {
                        // The draft is used directly, because searchQuery was assigned just above,
                        // in the same callback.
                        deviceType = loadServerDeviceType(database).also { type ->
                            devices = queryServerDevices(
                                database = database,
                                searchQuery = searchDraft,
                                deviceType = type
                            )
                        }
                        showSearchDialog = false
                    }
                },
                onDismiss = { showSearchDialog = false },
                searchText = AppStrings.ui_search,
                resetText = AppStrings.ui_reset,
                onReset = {
                    selectedDeviceIds = emptySet()
                    selectionMode = false
                    searchDraft = ""
                    searchQuery = ""
                    scope.launch {
                        deviceType = loadServerDeviceType(database)
                        devices = queryServerDevices(
                            database = database,
                            searchQuery = "",
                            deviceType = deviceType
                        )
                        showSearchDialog = false
                    }
                },
                queryLabel = AppStrings.ui_device_name,
                onClear = { searchDraft = "" }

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
                        var updatedAtLeastOne = false
                        // A combined item may stand for several device rows. When it lists none,
                        // its own id is used, so the edit always touches at least one row.
                        val ids = item.deviceIds.ifEmpty { listOf(item.id) }
                        result.name.trim().takeIf { it.isNotBlank() }?.let { name ->
                            ids.forEach { deviceId ->
                                database.deviceQueries.updateName(name, deviceId)
                                updatedAtLeastOne = true
                            }
                        }
                        // A failed server save stops the whole edit. The later client save and the
                        // reload are skipped, but any names already written stay written.
                        result.serverAccessType?.let { connectType ->
                            val savedServer = saveServerAccess(
                                item = item,
                                connectType = connectType,
                                deviceSettingsState = deviceSettingsState,
                                deviceCertificateState = deviceCertificateState,
                                database = database
                            )
                            if (!savedServer) return@launch
                            updatedAtLeastOne = true
                        }
                        result.clientAccessType?.let { connectType ->
                            val savedClient = saveClientAccess(
                                item = item,
                                connectType = connectType,
                                deviceSettingsState = deviceSettingsState,
                                database = database
                            )
                            if (!savedClient) return@launch
                            updatedAtLeastOne = true
                        }
                        // With no change written there is nothing to refresh, so the state reloads
                        // and list queries are skipped.
                        if (!updatedAtLeastOne) return@launch
                        deviceSettingsState.readAll(searchQuery.ifBlank { null })
                        deviceState.reloadDevices()
                        fileState.reloadRepositories()
                        val storedType = deviceType ?: loadServerDeviceType(database)
                        devices = queryServerDevices(
                            database = database,
                            searchQuery = searchQuery,
                            deviceType = storedType
                        )
                        clientAccessDevices = queryConnectedServerDevices(
                            database = database,
                            searchQuery = searchQuery
                        )
                    }
                }
            )
        }
        if (showBatchServerAccessDialog) {
            DeviceBatchServerAccessDialog(
                selectedCount = selectedDeviceIds.size,
                displayCount = selectedDisplayItems.size,
                serverOptions = buildDeviceConnectOptionsUiState(serverConnectTypeNameMap),
                roleOptions = deviceRoleOptions,
                onDismiss = { showBatchServerAccessDialog = false },
                onEdit = { result ->
                    scope.launch {
                        var updated = false
                        selectedDisplayItems.forEach { item ->
                            if (result.serverAccessType != null) {
                                val saved = saveServerAccess(
                                    item = item,
                                    connectType = result.serverAccessType,
                                    deviceSettingsState = deviceSettingsState,
                                    deviceCertificateState = deviceCertificateState,
                                    database = database
                                )
                                // A failed save moves on to the next item without stopping the
                                // batch. One success among several items is enough to trigger the
                                // reload below.
                                if (!saved) return@forEach
                                updated = true
                            }
                        }
                        // If every item failed or no access type was chosen, the dialog stays open
                        // and the selection is kept, so the user can retry.
                        if (!updated) return@launch
                        deviceSettingsState.readAll(searchQuery.ifBlank { null })
                        val storedType = deviceType ?: loadServerDeviceType(database)
                        devices = queryServerDevices(
                            database = database,
                            searchQuery = searchQuery,
                            deviceType = storedType
                        )
                        clientAccessDevices = queryConnectedServerDevices(
                            database = database,
                            searchQuery = searchQuery
                        )
                        // The selection is cleared and the dialog closed only after a successful
                        // batch and reload.
                        selectedDeviceIds = emptySet()
                        selectionMode = false
                        showBatchServerAccessDialog = false
                    }
                }
            )
        }
        if (showBatchClientAccessDialog) {
            DeviceBatchClientAccessDialog(
                selectedCount = selectedDeviceIds.size,
                displayCount = selectedDisplayItems.size,
                clientOptions = buildDeviceConnectOptionsUiState(clientConnectTypeNameMap),
                onDismiss = { showBatchClientAccessDialog = false },
                onEdit = { result ->
                    scope.launch {
                        var updated = false
                        selectedDisplayItems.forEach { item ->
                            if (result != null) {
                                val saved = saveClientAccess(
                                    item = item,
                                    connectType = result,
                                    deviceSettingsState = deviceSettingsState,
                                    database = database
                                )
                                if (!saved) return@forEach
                                updated = true
                            }
                        }
                        if (!updated) return@launch
                        deviceSettingsState.readAll(searchQuery.ifBlank { null })
                        val storedType = deviceType ?: loadServerDeviceType(database)
                        devices = queryServerDevices(
                            database = database,
                            searchQuery = searchQuery,
                            deviceType = storedType
                        )
                        clientAccessDevices = queryConnectedServerDevices(
                            database = database,
                            searchQuery = searchQuery
                        )
                        // This mirrors the server batch path: the selection is cleared and the
                        // dialog closed only after at least one client save succeeded.
                        selectedDeviceIds = emptySet()
                        selectionMode = false
                        showBatchClientAccessDialog = false
                    }
                }
            )
        }
        AppScaffold(topBar = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (selectionMode) {
                    IconButton(
                        onClick = {
                            selectedDeviceIds = emptySet()
                            selectionMode = false
                        },
                        title = "Đóng",
                        icon = Icons.Default.Close
                    )
                } else {
                    IconButton(
                        onClick = { navigator.popBackStack() },
                        title = AppStrings.ui_back,
                        icon = Icons.Default.NavigateBefore
                    )
                }
                if (selectionMode) {
                    Text("Đã chọn ${selectedDeviceIds.size}", fontWeight = FontWeight.Bold)
                } else {
                    Text(AppStrings.ui_device)
                }
                Spacer(modifier = Modifier.weight(1f))
                if (selectionMode) {
                    IconButton(
                        onClick = {
                            selectedDeviceIds = if (hasAllVisibleSelected) emptySet() else selectableDeviceIds
                        },
                        title = if (hasAllVisibleSelected) "Bỏ chọn tất cả" else "Chọn tất cả"
                    ) {
                        com.teldalor.ui.components.icon.SelectAllIcon(
                            modifier = Modifier.size(24.dp),
                            iconColor = MaterialTheme.colorScheme.onSurface
                        )
                    }
                } else {
                    IconButton(
                        onClick = {
                            selectionMode = true
                            selectedDeviceIds = emptySet()
                        },
                        title = "Chọn nhiều thiết bị",
                        icon = Icons.Default.SelectAll
                    )
                }
                IconButton(
                    onClick = {
                        searchDraft = searchQuery
                        showSearchDialog = true
                    },
                    title = "Tìm kiếm thiết bị",
                    icon = Icons.Default.Search
                )
            }
        }, bottomBar = {
            if (showBatchActions) {
                DeviceBatchActionsBar(
                    selectedCount = selectedDeviceIds.size,
                    displayCount = selectedDisplayItems.size,
                    canEditOrConnect = true,
                    onEditServer = { showBatchServerAccessDialog = true },
                    onEditClient = { showBatchClientAccessDialog = true },
                    onConnect = {
                        scope.launch {
                            // For each selected item, a socket device matching any of its device
                            // ids is preferred, with its own id used as a fallback. Items with no
                            // live socket are dropped instead of being passed as null.
                            val result = connectSelectedDevices(
                                socketDevices = selectedDisplayItems.mapNotNull { item ->
                                    deviceState.socketDevices.find { it.id in item.deviceIds }
                                        ?: deviceState.socketDevices.find { it.id == item.id }
                                },
                                connectedServerDevices = selectedDisplayItems.flatMap { it.connectedServerDevices },
                                database = database,
                                deviceCertificateState = deviceCertificateState,
                                deviceState = deviceState,
                                fileState = fileState,
                                navigator = navigator
                            )
                            snackbarHostState.showSnackbar(result.message)
                            // When clipboard permission is still needed, the selection is kept, so
                            // the same devices can be connected again once it is granted.
                            if (!result.requiresClipboardPermission) {
                                selectedDeviceIds = emptySet()
                                selectionMode = false
                            }
                        }
                    },
                    onDeleteServer = {
                        scope.launch {
                            selectedDisplayItems.forEach { item ->
                                deleteServerAccessAndDevice(
                                    ids = item.deviceIds.ifEmpty { listOf(item.id) },
                                    database = database
                                )
                            }
                            deviceSettingsState.readAll(searchQuery.ifBlank { null })
                            deviceState.reloadDevices()
                            fileState.reloadRepositories()
                            val storedType = deviceType ?: loadServerDeviceType(database)
                            devices = queryServerDevices(
                                database = database,
                                searchQuery = searchQuery,
                                deviceType = storedType
                            )
                            clientAccessDevices = queryConnectedServerDevices(
                                database = database,
                                searchQuery = searchQuery
                            )
                            selectedDeviceIds = emptySet()
                            selectionMode = false
                        }
                    },
                    onDisconnect = {
                        scope.launch {
                            // Only selected ids that currently have a running client are passed
                            // on, with duplicates removed. An empty selection of running clients
                            // still reaches the call, and its message is shown.
                            val result = disconnectSelectedClient(
                                runningClientIds = selectedDisplayItems
                                    .map { it.id }
                                    .filter { id -> fileState.runningClients.any { it == id } }
                                    .distinct(),
                                deviceCertificateState = deviceCertificateState,
                                database = database,
                                deviceSettingsState = deviceSettingsState,
                                deviceState = deviceState,
                                fileState = fileState
                            )
                            snackbarHostState.showSnackbar(result.message)
                            selectedDeviceIds = emptySet()
                            selectionMode = false
                        }
                    },
                    onDeleteClient = {
                        scope.launch {
                            selectedDisplayItems.forEach { item ->
                                deleteClientAccessAndDevice(
                                    ids = item.deviceIds.ifEmpty { listOf(item.id) },
                                    database = database
                                )
                            }
                            deviceSettingsState.readAll(searchQuery.ifBlank { null })
                            deviceState.reloadDevices()
                            fileState.reloadRepositories()
                            val storedType = deviceType ?: loadServerDeviceType(database)
                            devices = queryServerDevices(
                                database = database,
                                searchQuery = searchQuery,
                                deviceType = storedType
                            )
                            clientAccessDevices = queryConnectedServerDevices(
                                database = database,
                                searchQuery = searchQuery
                            )
                            selectedDeviceIds = emptySet()
                            selectionMode = false
                        }
                    },
                    onDeleteAll = {
                        scope.launch {
                            selectedDisplayItems.forEach { item ->
                                deleteServerAccessAndDevice(
                                    ids = item.deviceIds.ifEmpty { listOf(item.id) },
                                    database = database
                                )
                                // Server access is removed before client access for each item.
                                // Both steps use the same id list, which falls back to the item id
                                // when the item has no device ids.
                                deleteClientAccessAndDevice(
                                    ids = item.deviceIds.ifEmpty { listOf(item.id) },
                                    database = database
                                )
                            }
                            deviceSettingsState.readAll(searchQuery.ifBlank { null })
                            deviceState.reloadDevices()
                            fileState.reloadRepositories()
                            val storedType = deviceType ?: loadServerDeviceType(database)
                            devices = queryServerDevices(
                                database = database,
                                searchQuery = searchQuery,
                                deviceType = storedType
                            )
                            clientAccessDevices = queryConnectedServerDevices(
                                database = database,
                                searchQuery = searchQuery
                            )
                            selectedDeviceIds = emptySet()
                            selectionMode = false
                        }
                    }
                )
            }
        }, snackbar = {
            SnackbarHost(hostState = snackbarHostState)
        }) { paddingValues: PaddingValues ->
            ThickScreenBox(paddingValues) {
                // The empty text shows only when there are no display items and no socket devices.
                // If socket devices exist but none are displayable, an empty grid is shown.
                if (displayItems.isEmpty() && deviceState.socketDevices.isEmpty()) {
                    SelectionContainer {
                        Text(AppStrings.ui_empty)
                    }
                } else {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 120.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Items are keyed by id, so display ids must be unique or the grid will
                        // fail.
                        items(items = displayItems, key = { it.id }) { item: DeviceDisplayItem ->
                            DeviceDisplayItemCard(
                                modifier = Modifier,
                                item = item,
                                deviceState = deviceState,
                                fileState = fileState,
                                database = database,
                                coroutineScope = scope,
                                porviderDevice = deviceSettingsState,
                                serverDevices = devices,
                                connectedServerDevices = clientAccessDevices,
                                selectionMode = selectionMode,
                                isSelected = item.id in selectedDeviceIds,
                                onLongClick = { item.isManageable() },
                                onSelectionChange = {
                                    if (item.isManageable()) {
                                        selectionMode = true
                                        selectedDeviceIds = if (item.id in selectedDeviceIds) {
                                            selectedDeviceIds - item.id
                                        } else {
                                            selectedDeviceIds + item.id
                                        }
                                    }
                                },
                                onEdit = {
                                    selectedManagedItem = item
                                },
                                onEditServer = { server: Device ->
                                    selectedDevice = server
                                    editedName = server.name
                                    showEditDialog = true
                                },
                                onEditClient = { firstClient: DeviceJoinDeviceRole ->
                                    selectedManagedItem = item
                                },
                                onDeleteServer = { server: Device ->
                                    scope.launch {
                                        database.deviceQueries.deleteDevice(server.id)
                                        deviceSettingsState.readAll(searchQuery.ifBlank { null })
                                        deviceState.reloadDevices()
                                        fileState.reloadRepositories()
                                        // The server list is refreshed only if a device type has
                                        // already been loaded. Before that first load finishes, it
                                        // is left for the initial effect to fill.
                                        deviceType?.let { type ->
                                            devices = queryServerDevices(
                                                database = database,
                                                searchQuery = searchQuery,
                                                deviceType = type
                                            )
                                        }
                                    }
                                    selectedDevice = null
                                },
                                onDeleteClient = { run ->
                                    scope.launch {
                                        // The device row is deleted before its file rows, both
                                        // keyed by the same device id.
                                        database.deviceQueries.clientDeleteDevice(run.deviceId)
                                        database.deviceQueries.clientDeleteFile(run.deviceId)
                                        deviceSettingsState.readAll(searchQuery.ifBlank { null })
                                        deviceState.reloadDevices()
                                        fileState.reloadRepositories()
                                        clientAccessDevices = queryConnectedServerDevices(
                                            database = database,
                                            searchQuery = searchQuery
                                        )
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
        pendingNewDevice?.let { newDevice ->
            DeviceConnectNewDialog(
                device = newDevice,
                onConnect = { connectNow ->
                    scope.launch {
                        // The pending device is consumed before connecting, so the dialog closes
                        // and cannot fire twice even if the connection takes time or fails.
                        deviceState.consumeConnectNewDevice()
                        if (connectNow) {
                            deviceState.connectToDevice(newDevice)
                        }
                    }
                },
                onDismiss = {
                    deviceState.consumeConnectNewDevice()
                }
            )
        }
    }
}
