/*
 * Draws one device cell of a lazy grid. It takes the item at the given index, works out whether
 * selection mode is on and whether this device is selected, and passes those values with four
 * action callbacks to FileShareDeviceItem. The caller owns every MutableState, so the actions
 * built here change the same selection, selected-device and device-list state that the screen
 * reads. Each callback sits inside remember with the item as a key, and also scope and database
 * for confirm and edit, so it is rebuilt only when those keys change.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.teldalor.db.TeldaLorDatabase
import com.teldalor.db.deviceReceiveShare.SelectAll

import kotlinx.coroutines.CoroutineScope

// Grid cell content for one receiving device in the share management list.
class FileShareManageScreenItemContent(
    private val items: List<SelectAll>,
    private val scope: CoroutineScope,
    private val database: TeldaLorDatabase,
    private val selectionMode: MutableState<Boolean>,
    private val selectedDeviceIds: MutableState<Set<String>>,
    private val selectedDevice: MutableState<SelectAll?>,
    private val snackbarHostState: SnackbarHostState,
    private val devices: MutableState<List<SelectAll>>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        // Reading .value during composition subscribes this cell, so it recomposes when selection
        // mode changes.
        val inSelectionMode = selectionMode.value
        val selected = selectedDeviceIds.value.contains(item.id)
        FileShareDeviceItem(
            item = item,
            selectionMode = inSelectionMode,
            selected = selected,
            onToggleSelected = remember(item) {
                ToggleDeviceSelection(item, selectedDeviceIds)
            },
            onSelect = remember(item) {
                SelectDeviceAction(item, selectedDevice)
            },
            onConfirm = remember(scope, item, database) {
                ConfirmDeviceDeletionClick(
                    scope = scope,
                    snackbarHostState = snackbarHostState,
                    device = item,
                    database = database,
                    devices = devices,
                    selectedDeviceIds = selectedDeviceIds,
                    selectionMode = selectionMode
                )
            },
            onEdit = remember(scope, item, database) {
                DeviceConnectTypeSelector(scope, item, selectedDevice, database, devices)
            }
        )
    }
}
