package com.teldalor.ui.state.device

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.device.DeviceRole
import com.teldalor.db.TeldaLorDatabase

/**
 * The device roles stored in the database, read when this holder is made.
 */
class DeviceRoleState(database: TeldaLorDatabase) {
    val roles: SnapshotStateList<DeviceRole> =
        mutableStateListOf(*database.deviceRoleQueries.selectAll().executeAsList().toTypedArray())
}
