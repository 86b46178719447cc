package com.teldalor.ui.state.device

import androidx.compose.runtime.snapshots.Snapshot
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.main.DeviceState

/**
 * What peers connected to us hold: their tokens and the roles bound to them.
 */
class DeviceCertificateState(private val database: TeldaLorDatabase, private val deviceState: DeviceState) {
    /** Revokes the token of [deviceId] and drops its incoming connection (force-close incoming). */
    suspend fun removeDeviceToken(deviceId: String) {
        database.deviceConnectQueries.updateToken(deviceId, DeviceCategory.SERVER.name, null)
        Snapshot.withMutableSnapshot { deviceState.remoteDeviceConnections.remove(deviceId) }
    }

    suspend fun setDevicePermission(deviceId: String, roleId: Long) =
        database.deviceConnectQueries.updateRoleId(deviceId, DeviceCategory.SERVER.name, roleId)

    suspend fun removeDevicePermission(deviceId: String) =
        database.deviceConnectQueries.updateRoleId(deviceId, DeviceCategory.SERVER.name, -1)
}
