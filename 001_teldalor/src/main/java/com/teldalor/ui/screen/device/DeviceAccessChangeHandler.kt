package com.teldalor.ui.screen.device

import androidx.compose.runtime.MutableState

import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.data.main.device.DeviceType
import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.device.DeviceSettingsState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handler for device access category change.
 * Upserts device access for the new category and connection type, keeping the
 * current role only for server access.
 *
 * @property scope The CoroutineScope for launching coroutines
 * @property item The DeviceDisplayItem to update
 * @property deviceSettingsState Device settings management component
 * @property database TeldaLorDatabase instance
 * @property deviceType MutableState holding the current DeviceType value
 * @property searchQuery MutableState holding the search query string
 * @property devices MutableState holding the list of devices
 * @property clientAccessDevices MutableState holding the client access devices
 */
internal class DeviceAccessChangeHandler(
    private val scope: CoroutineScope,
    private val item: DeviceDisplayItem,
    private val deviceSettingsState: DeviceSettingsState,
    private val database: TeldaLorDatabase,
    private val deviceType: MutableState<DeviceType>,
    private val searchQuery: MutableState<String>,
    private val devices: MutableState<List<Device>>,
    private val clientAccessDevices: MutableState<List<DeviceJoinDeviceRole>>
) : (DeviceCategory, DeviceConnectType) -> Unit {
    /**
     * Launched on the scope so the database upsert and the refreshes that follow run off the click
     * call and stay in this order.
     */
    override fun invoke(category: DeviceCategory, connectionType: DeviceConnectType) {
        scope.launch {
            // The existing access is looked up in the category being changed to; it may be null
            // when the device has no access of that kind yet.
            val currentAccess = when (category) {
                DeviceCategory.SERVER -> item.serverAccess
                DeviceCategory.CLIENT -> item.clientAccess
            }
            // A role is carried over only for server access and only when it is not -1, which the
            // code treats as no role. Client access, missing access or a -1 role all send null.
            val roleId = currentAccess?.let { access ->
                if (category == DeviceCategory.SERVER && access.roleId != -1L) access.roleId else null
            }
            // Not made the default, so changing one device's access leaves the default setting as
            // it was.
            deviceSettingsState.upsertDeviceAccess(
                deviceId = item.id,
                deviceName = item.name,
                category = category,
                connectionType = connectionType,
                roleId = roleId,
                setAsDefault = false
            )
            // Refreshes run after the upsert so the device list, client access list and settings
            // state all read the new access; reordering them would show stale data.
            refreshDevices(database, deviceType, searchQuery, devices)
            refreshClientAccessDevices(database, searchQuery, clientAccessDevices)
            deviceSettingsState.refresh()
        }
    }
}
