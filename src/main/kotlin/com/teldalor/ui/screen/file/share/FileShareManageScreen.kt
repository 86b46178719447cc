/*
 * Manages the stored devices that send files here: rows from deviceReceiveShareQueries are loaded
 * into a remembered list that Content owns. On each recomposition, Content filters and sorts that
 * list through visibleDevices. Selection, the open edit dialog and the batch dialog are separate
 * remembered MutableStates, passed into the action helpers, which write to them directly. Every
 * write helper in the companion finishes by reloading the whole table with refreshDevices, so the
 * UI always redraws from what the database now holds rather than patching the list in memory.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.db.deviceReceiveShare.SelectAll
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.screen.device.displayText
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Share management: the devices that send files here (table `device_receive_share`), each with a
 * save path and a connection type. Sorted by type then name, filtered by path and status; a row is
 * edited in a dialog, several at once in the batch dialog, and deleted after a snackbar confirm.
 */
class FileShareManageScreen : AppScreenRoute {

    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        // The database comes from Koin.
        val database: TeldaLorDatabase = koinInject()
        val scope = rememberCoroutineScope()
        // The snackbar host is remembered, so the same host survives recomposition; the delete
        // confirmations use it.
        val snackbarHostState = remember { SnackbarHostState() }
        // The list starts empty until the first load completes, so the empty message can appear
        // briefly at first.
        val devices = remember { mutableStateOf<List<SelectAll>>(emptyList()) }
        val selectionMode = remember { mutableStateOf(false) }
        // Selected ids are kept as a Set, so selecting the same device twice has no effect.
        val selectedDeviceIds = remember { mutableStateOf<Set<String>>(emptySet()) }
        val selectedDevice = remember { mutableStateOf<SelectAll?>(null) }
        val showBatchEditDialog = remember { mutableStateOf(false) }
        // Both filters start at All, so the first render shows every stored row.
        var pathFilter by remember { mutableStateOf(ShareReceivePathFilter.All) }
        var statusFilter by remember { mutableStateOf(ShareReceiveStatusFilter.All) }
        // Keyed on Unit, this effect runs once when Content enters composition and performs the
        // initial load.
        LaunchedEffect(Unit) { RefreshDevicesAction(database, devices)() }
        // This is recomputed from devices.value and the two filters on every recomposition, with
        // no caching.
        val visible = visibleDevices(devices.value, pathFilter, statusFilter)
        // The effect restarts whenever the visible list changes by content, and hands the ids of
        // the rows now on screen to syncDeviceSelection together with the selection states.
        LaunchedEffect(visible) { syncDeviceSelection(visible.map { it.id }.toSet(), selectedDeviceIds, selectionMode) }
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.ui_share_management) },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, AppStrings.ui_back) }
                    },
                    actions = {
                        IconButton(onClick = { selectionMode.value = !selectionMode.value }) {
                            // This button switches selection mode on and off; it does not clear
                            // the selected ids itself.
                            Icon(Icons.Default.Edit, AppStrings.ui_batch_operation)
                        }
                        if (selectionMode.value && selectedDeviceIds.value.isNotEmpty()) {
                            // Batch edit and delete appear only in selection mode with at least
                            // one id selected.
                            TextButton(onClick = { setShowBatchEditDialog(showBatchEditDialog, true) }) { Text(AppStrings.ui_batch_edit) }
                            // The ids are copied with toList when the button is tapped, so later
                            // changes to the selection do not change which devices this action
                            // names. It runs in the scope because the snackbar confirmation
                            // suspends.
                            IconButton(onClick = {
                                val action = ConfirmSelectedDeletionAction(snackbarHostState, selectedDeviceIds.value.toList(),
                                    database, devices, selectedDeviceIds, selectionMode)
                                scope.launch { action() }
                            }) { Icon(Icons.Default.Delete, AppStrings.ui_delete) }
                        }
                        IconButton(onClick = { scope.launch { RefreshDevicesAction(database, devices)() } }) {
                            Icon(Icons.Default.Refresh, AppStrings.ui_refresh)
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Column(Modifier.padding(padding)) {
                // FlowRow wraps the chips onto more lines when they do not fit the width.
                FlowRow(Modifier.padding(horizontal = 8.dp)) {
                    ShareReceivePathFilter.entries.forEach { filter ->
                        FilterChip(pathFilter == filter, { pathFilter = filter }, { Text(filter.displayText()) },
                            Modifier.padding(end = 4.dp))
                    }
                    // Path chips and status chips share one row but are independent;
                    // visibleDevices requires a row to pass both.
                    ShareReceiveStatusFilter.entries.forEach { filter ->
                        FilterChip(statusFilter == filter, { statusFilter = filter }, { Text(filter.displayText()) },
                            Modifier.padding(end = 4.dp))
                    }
                }
                // The empty message also shows when the filters exclude every row, not only when
                // the table is empty.
                GridList(isEmpty = visible.isEmpty(), emptyMessage = AppStrings.ui_no_receive_devices) {
                    val itemContent = FileShareManageScreenItemContent(visible, scope, database, selectionMode, selectedDeviceIds,
                        selectedDevice, snackbarHostState, devices)
                    // Items are keyed by device id, so rows keep their state across reorders; ids
                    // must be unique for the grid.
                    items(visible.size, key = { visible[it].id }) { itemContent(this, it) }
                }
            }
        }
        // The edit dialog stays open as long as selectedDevice holds a device; dismissing sets it
        // back to null.
        selectedDevice.value?.let { device ->
            ShareDeviceEditDialog(device, onDismiss = { selectedDevice.value = null }) { result ->
                scope.launch { applyDeviceEdit(device, result, database, devices, selectedDevice) }
            }
        }
        if (showBatchEditDialog.value) {
            ShareBatchEditDialog(onDismiss = { showBatchEditDialog.value = false }) { result ->
                val chosen = devices.value.filter { it.id in selectedDeviceIds.value }
                scope.launch { applyBatchEdit(chosen, result, database, devices, showBatchEditDialog, selectedDeviceIds, selectionMode) }
            }
        }
    }

    /**
     * These helpers hold no state of their own; they read and write only the MutableStates and
     * database passed to them.
     */
    companion object {
        /**
         * The rows [filter]s let through, auto-connect devices first, then approved/waiting, then banned/rejected,
         * by name within each.
         */
        internal fun visibleDevices(
            devices: List<SelectAll>,
            pathFilter: ShareReceivePathFilter,
            statusFilter: ShareReceiveStatusFilter,
        ): List<SelectAll> = devices.filter { device ->
            when (pathFilter) {
                ShareReceivePathFilter.All -> true
                // A path of only spaces counts as blank, so "   " falls under Missing, not
                // Configured.
                ShareReceivePathFilter.Configured -> device.path.isNotBlank()
                ShareReceivePathFilter.Missing -> device.path.isBlank()
            } && when (statusFilter) {
                ShareReceiveStatusFilter.All -> true
                ShareReceiveStatusFilter.AutoConfirm -> device.connectionType == DeviceConnectType.AUTO_CONNECT
                // ConfirmEach groups APPROVED and WAITING; Banned below groups PERMANENTLY_BANNED
                // and REJECTED.
                ShareReceiveStatusFilter.ConfirmEach ->
                    device.connectionType == DeviceConnectType.APPROVED || device.connectionType == DeviceConnectType.WAITING
                ShareReceiveStatusFilter.Banned ->
                    device.connectionType == DeviceConnectType.PERMANENTLY_BANNED || device.connectionType == DeviceConnectType.REJECTED
            }
        }.sortedWith(NameTieBreakComparator(ConnectionTypeComparator()))

        /**
         * This replaces the whole list with a fresh read of every row; each write helper ends here
         * so the screen matches the table.
         */
        suspend fun refreshDevices(database: TeldaLorDatabase, devices: MutableState<List<SelectAll>>) {
            devices.value = database.deviceReceiveShareQueries.selectAll().executeAsList()
        }

        /**
         * Writes [result] for [device] and reloads the list; a permanent ban stores an empty path.
         */
        internal suspend fun updateDevice(
            database: TeldaLorDatabase,
            devices: MutableState<List<SelectAll>>,
            device: SelectAll,
            result: ShareDeviceEditResult,
        ) {
            // A permanent ban stores an empty path whatever was typed, so a banned device shows as
            // having no path set.
            val path = if (result.connectionType == DeviceConnectType.PERMANENTLY_BANNED) "" else result.path
            // The row for device.id is written with the edited name, path and type.
            database.deviceReceiveShareQueries.upsert(device.id, result.deviceName, path, result.connectionType)
            refreshDevices(database, devices)
        }

        /**
         * Gives every one of [selected] the batch's type and path (blank path keeps each device's own).
         */
        internal suspend fun updateDevices(
            database: TeldaLorDatabase,
            devices: MutableState<List<SelectAll>>,
            selected: List<SelectAll>,
            result: ShareBatchEditResult,
        ) {
            // All upserts run in one SQLDelight transaction, so the batch is applied as a single
            // unit.
            database.deviceReceiveShareQueries.transaction {
                selected.forEach { device ->
                    val path = when {
                        // The ban check comes first, so it wins even when a path was typed: BANNED
                        // with "/a" stores "".
                        result.connectionType == DeviceConnectType.PERMANENTLY_BANNED -> ""
                        // A blank batch path keeps each device's own path: "" with AUTO_CONNECT
                        // changes only the type.
                        result.path.isBlank() -> device.path
                        else -> result.path
                    }
                    // Each device keeps its current name, because the batch dialog has no name
                    // field.
                    database.deviceReceiveShareQueries.upsert(device.id, device.name, path, result.connectionType)
                }
            }
            // The reload happens after the transaction block returns.
            refreshDevices(database, devices)
        }

        suspend fun deleteDevices(database: TeldaLorDatabase, devices: MutableState<List<SelectAll>>, deviceIds: List<String>) {
            // Ids are deleted one at a time, then the list is reloaded once; an empty id list only
            // reloads.
            deviceIds.forEach { database.deviceReceiveShareQueries.deleteById(it) }
            refreshDevices(database, devices)
        }

        fun setSelectedDevice(selectedDevice: MutableState<SelectAll?>, device: SelectAll?) {
            selectedDevice.value = device
        }

        fun setShowBatchEditDialog(showBatchEditDialog: MutableState<Boolean>, show: Boolean) {
            showBatchEditDialog.value = show
        }

        /**
         * The ids are always cleared; selection mode turns off only when exitSelectionMode is
         * true.
         */
        fun clearSelection(selectedDeviceIds: MutableState<Set<String>>, selectionMode: MutableState<Boolean>, exitSelectionMode: Boolean = false) {
            selectedDeviceIds.value = emptySet()
            if (exitSelectionMode) selectionMode.value = false
        }

        fun readSelectedDeviceIds(selectedDeviceIds: MutableState<Set<String>>): Set<String> = selectedDeviceIds.value

        fun writeSelectedDeviceIds(selectedDeviceIds: MutableState<Set<String>>, deviceIds: Set<String>) {
            selectedDeviceIds.value = deviceIds
        }

        fun readSelectionMode(selectionMode: MutableState<Boolean>): Boolean = selectionMode.value
    }
}

/**
 * This when is exhaustive, so a new path filter entry needs a label here before it compiles.
 */
private fun ShareReceivePathFilter.displayText(): String = when (this) {
    ShareReceivePathFilter.All -> AppStrings.ui_all
    ShareReceivePathFilter.Configured -> AppStrings.ui_receive_path_configured
    ShareReceivePathFilter.Missing -> AppStrings.ui_receive_path_missing
}

/**
 * Same for the status filter: each entry must map to a label.
 */
private fun ShareReceiveStatusFilter.displayText(): String = when (this) {
    ShareReceiveStatusFilter.All -> AppStrings.ui_all
    ShareReceiveStatusFilter.AutoConfirm -> AppStrings.ui_auto_confirm
    ShareReceiveStatusFilter.ConfirmEach -> AppStrings.ui_confirm_each
    ShareReceiveStatusFilter.Banned -> AppStrings.ui_device_banned
}

/**
 * One sender: name, save path (or that none is set) and a chip per connection type; a click selects it
 * for editing, or toggles it in selection mode.
 */
@Composable
internal fun FileShareDeviceItem(
    item: SelectAll,
    selectionMode: Boolean,
    selected: Boolean,
    onToggleSelected: () -> Unit,
    onSelect: () -> Unit,
    onConfirm: () -> Unit,
    onEdit: (DeviceConnectType) -> Unit,
) {
    // In selection mode, a row click toggles selection instead of opening the edit dialog.
    ListItem(
        modifier = Modifier.testTag("share-device-${item.id}").clickable(onClick = if (selectionMode) onToggleSelected else onSelect),
        leadingContent = if (selectionMode) ({ Checkbox(selected, { onToggleSelected() }) }) else null,
        headlineContent = { Text(item.name) },
        supportingContent = {
            Column {
                // A blank path shows the not-set text instead of an empty line.
                Text(item.path.ifBlank { AppStrings.ui_receive_path_not_set })
                FlowRow {
                    // One chip is shown per connection type, with the device's current type
                    // selected; tapping a chip sends that type to onEdit.
                    DeviceConnectType.entries.forEach { type ->
                        FilterChip(item.connectionType == type, { onEdit(type) }, { Text(type.displayText()) },
                            Modifier.padding(end = 4.dp))
                    }
                }
            }
        },
        trailingContent = { IconButton(onClick = onConfirm) { Icon(Icons.Default.Delete, AppStrings.ui_delete) } },
    )
}

/**
 * Edits one sender's name, connection type and save path.
 */
@Composable
internal fun ShareDeviceEditDialog(device: SelectAll, onDismiss: () -> Unit, onSave: (ShareDeviceEditResult) -> Unit) {
    // The fields are keyed on device, so opening a different device resets them to its stored
    // values.
    var name by remember(device) { mutableStateOf(device.name) }
    var type by remember(device) { mutableStateOf(device.connectionType) }
    var path by remember(device) { mutableStateOf(device.path) }
    // Save passes the fields exactly as typed; nothing is trimmed or checked here.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppStrings.ui_edit) },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text(AppStrings.ui_device_name) })
                OutlinedTextField(path, { path = it }, label = { Text(AppStrings.ui_path) })
                ConnectTypeChips(type) { type = it }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(ShareDeviceEditResult(name, type, path)) }) { Text(AppStrings.ui_save) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
    )
}

/**
 * Chooses one connection type and save path for all selected senders.
 */
@Composable
internal fun ShareBatchEditDialog(onDismiss: () -> Unit, onSave: (ShareBatchEditResult) -> Unit) {
    // The batch dialog starts with AUTO_CONNECT and a blank path, and a blank path keeps each
    // device's own path in updateDevices.
    var type by remember { mutableStateOf(DeviceConnectType.AUTO_CONNECT) }
    var path by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppStrings.ui_batch_edit) },
        text = {
            Column {
                OutlinedTextField(path, { path = it }, label = { Text(AppStrings.ui_path) })
                ConnectTypeChips(type) { type = it }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(ShareBatchEditResult(type, path)) }) { Text(AppStrings.ui_save) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
    )
}

@Composable
private fun ConnectTypeChips(type: DeviceConnectType, onChange: (DeviceConnectType) -> Unit) {
    // Both dialogs use these chips: exactly one type is selected, and the parent's state holds the
    // choice.
    FlowRow {
        DeviceConnectType.entries.forEach {
            FilterChip(type == it, { onChange(it) }, { Text(it.displayText()) }, Modifier.padding(end = 4.dp))
        }
    }
}
