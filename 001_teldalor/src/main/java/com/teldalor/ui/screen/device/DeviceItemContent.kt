/*
 * Renders one cell of a lazy device grid. It looks up the item at the grid index and builds eight
 * click callbacks, each remembered in the composer and rebuilt only when its own change check
 * fires. It then hands the item, the selection flags and the callbacks to the screen's
 * DeviceListItem. The many MutableState holders passed to the constructor are shared with the
 * screen and forwarded into the callback objects. Each call either runs inside a replace group or
 * skips to the end of the previous output.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.device.DeviceCertificateState
import com.teldalor.ui.state.device.DeviceSettingsState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the four-argument function type (LazyGridItemScope, Int, Composer, Int) so that one
 * instance can serve as the per-item content of a grid built from items; it holds no state of its
 * own beyond the references it forwards.
 */
@OptIn(ComposeCompilerApi::class)
class DeviceItemContent(
    private val items: List<DeviceDisplayItem>,
    private val screen: DeviceScreen,
    private val scope: CoroutineScope,
    private val database: TeldaLorDatabase,
    private val deviceState: DeviceState,
    private val deviceCertificateState: DeviceCertificateState,
    private val deskType: State<String?>,
    private val fileState: FileState,
    private val deviceSettingsState: DeviceSettingsState,
    private val selectionMode: MutableState<Boolean>,
    private val selectedDeviceIds: MutableState<Set<String>>,
    private val selectedManagedItem: MutableState<DeviceDisplayItem?>,
    private val selectedDevice: MutableState<DeviceDisplayItem?>,
    private val editedName: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val deviceType: MutableState<String?>,
    private val searchQuery: MutableState<String>,
    private val devices: MutableState<List<DeviceDisplayItem>>,
    private val clientAccessDevices: MutableState<List<DeviceDisplayItem>>,
    private val incomingConnectedDevices: MutableState<List<DeviceDisplayItem>>
) : kotlin.jvm.functions.Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The first argument is false only when dirty masked with 0x93 equals exactly 146. For
        // example, changed = 128 with nothing changed gives 128|2|16 = 146, and the composer may
        // then skip, while the example value 20 gives 16 and so runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557, dirty, -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }
            // The index must lie within items, or List.get throws, so the grid's item count has to
            // come from this same list.
            val item = this.items[index]
            // This keeps only the bits 2, 4 and 8 of dirty. Because of that, (changed1 and 0x70)
            // is 0, the xor gives 48 > 32, and the second test is never 32, so itemChanged always
            // reduces to composer.changed(item).
            val changed1 = 0xe and dirty
            // Each call reads a composer slot, so it is evaluated anew for every remembered callback
            val itemChanged = {
                (changed1 and 0x70 xor 0x30) > 32 && composer.changed(item) || (changed1 and 0x30) == 32
            }
            composer.startReplaceGroup(-629412111)
            sourceInformation(
                composer,
                "CN(item)*638@27833L400,646@28277L557,657@28880L540,667@29473L97,670@29623L285,675@29960L1264,696@31280L919,711@32252L37,634@27577L4738:DeviceScreen.kt#dnb03d"
            )
            val selectionMode = this.selectionMode.value
            // An item that is not manageable is never shown as selected, even when its id is
            // present in selectedDeviceIds.
            val isSelected = if (!item.isManageable) false else this.selectedDeviceIds.value.contains(item.id)

            sourceInformationMarkerStart(composer, -1544320416, "CC(remember):DeviceScreen.kt#9igjgp")
            // Rebuilt only when the item compares as changed. Swapping the selectedDeviceIds
            // holder alone does not rebuild it, and the same holds for the edit callback's
            // holders.
            val onSelectClick = composer.cache(itemChanged()) {
                `DeviceScreen$Content$22$1$1$5$1$1`(item, this.selectedDeviceIds)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1544306051, "CC(remember):DeviceScreen.kt#9igjgp")
            val onEditClick = composer.cache(itemChanged()) {
                `DeviceScreen$Content$22$1$1$5$2$1`(item, this.selectedManagedItem, this.selectedDevice, this.editedName, this.showEditDialog)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1544286772, "CC(remember):DeviceScreen.kt#9igjgp")
            // Kotlin's or on Booleans does not short-circuit, so every changed and changedInstance
            // check runs on each pass and the slot count stays fixed. snackbarHostState,
            // deviceType, searchQuery, devices and clientAccessDevices are forwarded without being
            // checked.
            val removeInvalid = composer.changedInstance(this.scope) or
                itemChanged() or
                composer.changedInstance(this.database) or
                composer.changedInstance(this.deviceState) or
                composer.changedInstance(this.deviceCertificateState) or
                composer.changed(this.deskType) or
                composer.changedInstance(this.fileState) or
                composer.changedInstance(this.deviceSettingsState)
            val onRemove = composer.cache(removeInvalid) {
                `DeviceScreen$Content$22$1$1$5$3$1`(this.scope, this.snackbarHostState, item, this.deviceSettingsState, this.database, this.deviceState, this.deviceCertificateState, this.fileState, this.deskType, this.deviceType, this.searchQuery, this.devices, this.clientAccessDevices)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1544268239, "CC(remember):DeviceScreen.kt#9igjgp")
            val connectInvalid = composer.changedInstance(this.scope) or
                composer.changedInstance(this.deviceCertificateState) or
                composer.changedInstance(this.deviceState) or
                itemChanged()
            val onConnect = composer.cache(connectInvalid) {
                `DeviceScreen$Content$22$1$1$5$4$1`(item, this.scope, this.deviceCertificateState, this.deviceState, this.incomingConnectedDevices)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1544263251, "CC(remember):DeviceScreen.kt#9igjgp")
            // Only the item and deviceState decide whether the details callback is rebuilt.
            val detailsInvalid = itemChanged() or composer.changedInstance(this.deviceState)
            val onDetails = composer.cache(detailsInvalid) {
                `DeviceScreen$Content$22$1$1$5$5$1`(item, this.deviceState)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1544251488, "CC(remember):DeviceScreen.kt#9igjgp")
            val renameInvalid = composer.changedInstance(this.scope) or
                itemChanged() or
                composer.changedInstance(this.deviceSettingsState) or
                composer.changedInstance(this.database)
            val onRename = composer.cache(renameInvalid) {
                `DeviceScreen$Content$22$1$1$5$6$1`(this.scope, item, this.deviceSettingsState, this.database, this.deviceType, this.searchQuery, this.devices, this.clientAccessDevices)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1544209593, "CC(remember):DeviceScreen.kt#9igjgp")
            val searchInvalid = composer.changedInstance(this.deviceState) or
                composer.changedInstance(this.scope) or
                composer.changedInstance(this.fileState)
            // This is the only callback that does not depend on the item. It is rebuilt just when
            // deviceState, scope or fileState is a different instance.
            val onSearch = composer.cache(searchInvalid) {
                `DeviceScreen$Content$22$1$1$5$7$1`(this.deviceState, this.scope, this.fileState)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -1544179371, "CC(remember):DeviceScreen.kt#9igjgp")
            val syncInvalid = composer.changedInstance(this.scope) or
                composer.changedInstance(this.deviceCertificateState) or
                composer.changedInstance(this.deviceState) or
                itemChanged()
            val onSync = composer.cache(syncInvalid) {
                `DeviceScreen$Content$22$1$1$5$8$1`(item, this.scope, this.deviceCertificateState, this.deviceState, this.incomingConnectedDevices)
            }
            sourceInformationMarkerEnd(composer)

            // The trailing flags are computed from changed1 and a literal 0.
            this.screen.DeviceListItem(item, selectionMode, isSelected, onSelectClick, onEditClick, onRemove, onConnect, onDetails, onRename, onSearch, onSync, composer, 0xe and (changed1 shr 3), 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // On a skip, nothing is read from items and no callbacks are built, so the grid keeps
            // the cell produced by the previous pass.
            composer.skipToGroupEnd()
        }
    }
}
