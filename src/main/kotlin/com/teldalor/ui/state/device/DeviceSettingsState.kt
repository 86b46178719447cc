package com.teldalor.ui.state.device

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.teldalor.data.device.DeviceJoinDeviceRole
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType
import com.teldalor.db.TeldaLorDatabase

/**
 * The server and client access rows of paired devices (table `device_connect`), filtered by name.
 */
class DeviceSettingsState(private val database: TeldaLorDatabase) {
    var devices: List<DeviceJoinDeviceRole> by mutableStateOf(emptyList())
        private set
    private var nameQuery: String? = null

    /** Reads the rows whose device name holds [nameQuery] (all when null). */
    suspend fun readAll(nameQuery: String?) {
        this.nameQuery = nameQuery
        devices = database.deviceConnectQueries.selectAccess().executeAsList()
            .filter { nameQuery == null || it.name.contains(nameQuery, ignoreCase = true) }
            .map {
                DeviceJoinDeviceRole(
                    it.deviceId, it.deviceId, it.name, DeviceCategory.valueOf(it.category),
                    DeviceConnectType.valueOf(it.connectType), it.roleId,
                )
            }
    }

    /** Reads again with the last query. */
    suspend fun refresh() = readAll(nameQuery)

    /** Sets [category]'s connect type of [deviceId] (and for SERVER its role; -1 = none). */
    suspend fun upsertDeviceAccess(
        deviceId: String,
        deviceName: String,
        category: DeviceCategory,
        connectionType: DeviceConnectType,
        roleId: Long? = null,
    ) {
        database.deviceQueries.queryById(deviceId).executeAsOneOrNull()
            ?: database.deviceQueries.upsert(deviceId, deviceName, "JVM")
        val keptRole = database.deviceConnectQueries.select(deviceId, category.name).executeAsOneOrNull()?.roleId ?: -1L
        database.deviceConnectQueries.upsertAccess(deviceId, category.name, connectionType.name, roleId ?: keptRole)
    }
}
