package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.Local
import com.teldalor.db.FileFavorite
import com.teldalor.db.FileRecent
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.screen.main.HomeScreen
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.data.main.network.Network
import com.teldalor.data.main.device.Device
import org.koin.mp.KoinPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings
import java.io.File

internal fun matchesEntryType(filter: MutableState<EntryTypeFilter>, favorite: FileFavorite): Boolean =
    matchesEntryType(filter.value, favorite.isDirectory)

internal fun matchesEntryType(filter: MutableState<EntryTypeFilter>, recent: FileRecent): Boolean =
    matchesEntryType(filter.value, recent.isDirectory)

private fun matchesEntryType(filter: EntryTypeFilter, isDirectory: Boolean) = when (filter) {
    EntryTypeFilter.All -> true
    EntryTypeFilter.FileOnly -> !isDirectory
    EntryTypeFilter.FolderOnly -> isDirectory
}

internal fun matchesPin(filter: MutableState<FavoritePinFilter>, favorite: FileFavorite): Boolean = when (filter.value) {
    FavoritePinFilter.All -> true
    FavoritePinFilter.Pinned -> favorite.isFixed
    FavoritePinFilter.Unpinned -> !favorite.isFixed
}

/**
 * Ticks or unticks [favorite]; selection mode ends with the last tick.
 */
internal fun toggleSelection(selectedIds: SnapshotStateList<Long>, isSelectionMode: MutableState<Boolean>, favorite: FileFavorite) =
    toggleSelection(selectedIds, isSelectionMode, favorite.id)

internal fun toggleSelection(selectedIds: SnapshotStateList<Long>, isSelectionMode: MutableState<Boolean>, id: Long) {
    if (!selectedIds.remove(id)) selectedIds.add(id)
    isSelectionMode.value = selectedIds.isNotEmpty()
}

internal fun clearSelection(selectedIds: SnapshotStateList<Long>, isSelectionMode: MutableState<Boolean>) {
    selectedIds.clear()
    isSelectionMode.value = false
}

/**
 * Asks in the snackbar whether to remove [favorite] from the favourites; removes it when confirmed.
 */
internal fun confirmDelete(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    fileFavoriteState: FileFavoriteState,
    favorite: FileFavorite,
) {
    scope.launch {
        val result = snackbarHostState.showLatestSnackbar(
            message = favorite.name,
            actionLabel = AppStrings.ui_remove_favorite,
            withDismissAction = true,
        )
        if (result == SnackbarResult.ActionPerformed) fileFavoriteState.delete(favorite)
    }
}

/**
 * Opens a favourite or recent entry on its disk and goes back to the home screen: a folder becomes
 * the current folder, a file is shown highlighted in its folder. An entry of a network storage or
 * a device ([protocolId] names it) connects it first when needed and switches to it. A missing
 * entry or a failed connection is reported in the snackbar.
 */
internal suspend fun openEntry(
    snackbarHostState: SnackbarHostState,
    deviceState: DeviceState,
    networkState: NetworkState,
    fileState: FileState,
    navigator: AppNavigator,
    protocol: FileProtocol,
    protocolId: String?,
    path: String,
    name: String,
    isDirectory: Boolean,
) {
    val homeState: HomeState = KoinPlatform.getKoin().get()
    val problem = when (protocol) {
        FileProtocol.Local -> if (!File(path).exists()) AppStrings.ui_data_not_found else {
            if (fileState.deskType.value !is Local) fileState.updateDesk(FileProtocol.Local, Local())
            null
        }
        FileProtocol.Network -> openNetworkDisk(networkState, fileState, protocolId.orEmpty(), path)
        FileProtocol.Device -> openDeviceDisk(deviceState, fileState, protocolId.orEmpty(), path)
        else -> AppStrings.ui_data_not_found
    }
    if (problem != null) {
        snackbarHostState.showLatestSnackbar(problem)
        return
    }
    if (isDirectory) {
        homeState.clearAutoHighlightIfNeeded()
        fileState.updatePath(path)
    } else {
        homeState.openPathWithHighlight(path)
    }
    if (!navigator.pop(HomeScreen)) navigator.pop()
}

/**
 * Shows the network storage [protocolId] in the file screen, connecting it first when needed.
 * Returns what went wrong (no such storage, a failed connection, nothing at [path]), or null.
 */
private suspend fun openNetworkDisk(networkState: NetworkState, fileState: FileState, protocolId: String, path: String): String? {
    val entry = networkState.entries.firstOrNull { it.network.protocolId == protocolId } ?: return AppStrings.ui_data_not_found
    val desk = fileState.deskType.value
    if (networkState.connectedEntries.none { it.id == entry.id }) {
        networkState.connect(entry).onFailure { return AppStrings.ui_connection_failed_arg0.format(it.message ?: it.toString()) }
    } else if (desk !is Network || desk.id != entry.id) {
        fileState.updateDesk(FileProtocol.Network, entry.network)
    }
    return if (fileState.getFile(path, entry.network).getOrNull() == null) AppStrings.ui_data_not_found else null
}

/**
 * Shows the device [deviceId] in the file screen, connecting it first when it was found but is not
 * connected. Returns what went wrong (not connected, a failed connection, the peer's refusal,
 * nothing at [path]), or null.
 */
private suspend fun openDeviceDisk(deviceState: DeviceState, fileState: FileState, deviceId: String, path: String): String? {
    if (deviceState.devices.none { it.id == deviceId }) {
        val socketDevice = deviceState.socketDevices.firstOrNull { it.id == deviceId } ?: return AppStrings.ui_not_connected
        runCatching { deviceState.connect(socketDevice) }.onFailure { return AppStrings.ui_connection_failed_arg0.format(it.message ?: it.toString()) }
    }
    val device = deviceState.devices.firstOrNull { it.id == deviceId } ?: return AppStrings.ui_not_connected
    if ((fileState.deskType.value as? Device)?.id != deviceId) fileState.updateDesk(FileProtocol.Device, device)
    return fileState.getFile(path, device).fold({ if (it == null) AppStrings.ui_data_not_found else null }, { it.message ?: it.toString() })
}
