/*
 * Renders one grid cell per stored receive-share record and wires its actions to shared
 * MutableState and the database. A click stores the record in selectedDevice, a toggle adds or
 * removes its id in selectedDeviceIds, a long click deletes the record, and an edit updates its
 * path. After each write the whole table is queried again into devices, so the grid reflects the
 * stored rows.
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
import kotlinx.coroutines.launch

internal class FileShareManageItemContent(
    private val items: List<SelectAll>,
    private val scope: CoroutineScope,
    private val database: TeldaLorDatabase,
    private val selectionMode: MutableState<Boolean>,
    private val selectedDeviceIds: MutableState<Set<String>>,
    private val selectedDevice: MutableState<SelectAll?>,
    private val snackbarHostState: SnackbarHostState,
    private val devices: MutableState<List<SelectAll>>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val device = items[index]
        FileShareDeviceItem(
            device = device,
            selectionMode = selectionMode.value,
            selected = selectedDeviceIds.value.contains(device.id),
            onToggleSelection = remember(device) {
                {
                    val ids = selectedDeviceIds.value
                    // The set is read when the lambda runs, so the result is current even though
                    // remember is keyed only on device; for example, toggling b in {a, b} gives
                    // {a}.
                    selectedDeviceIds.value = if (device.id in ids) ids - device.id else ids + device.id
                }
            },
            onClick = remember(device) { { selectedDevice.value = device } },
            onLongClick = remember(scope, device, database) {
                {
                    scope.launch {
                        // Any exception from the delete or the reload is shown in the snackbar,
                        // using its message or, when that is null, its toString.
                        runCatching {
                            database.deviceReceiveShareQueries.deleteById(device.id)
                            devices.value = database.deviceReceiveShareQueries.selectAll().executeAsList()
                            // Drop the deleted id so the selection never holds a removed record.
                            selectedDeviceIds.value = selectedDeviceIds.value - device.id
                            // Leave selection mode once nothing is selected any more
                            if (selectedDeviceIds.value.isEmpty()) selectionMode.value = false
                        }.onFailure { snackbarHostState.showSnackbar(it.message ?: it.toString()) }
                    }
                }
            },
            onEdit = remember(scope, device, database) {
                { path: String ->
                    scope.launch {
                        database.deviceReceiveShareQueries.updatePath(path, device.id)
                        devices.value = database.deviceReceiveShareQueries.selectAll().executeAsList()
                        // Clears the clicked record once the new path is saved.
                        selectedDevice.value = null
                    }
                }
            })
    }
}
