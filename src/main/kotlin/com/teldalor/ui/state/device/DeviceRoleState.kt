package com.teldalor.ui.state.device

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.device.DeviceRole
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.utils.SyncSnapshotChangeNotifier
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The device roles stored in the database, read when this holder is made; the role screens keep
 * [roles] up to date, so every screen showing them sees new roles at once.
 */
class DeviceRoleState(private val database: TeldaLorDatabase) {
    val roles: SnapshotStateList<DeviceRole> =
        mutableStateListOf(*database.deviceRoleQueries.selectAll().executeAsList().toTypedArray())

    /**
     * Reads the roles (and their permission counts) again.
     */
    suspend fun refresh() {
        val stored = database.deviceRoleQueries.selectAll().executeAsListAwait()
        roles.clear()
        roles.addAll(stored)
    }

    /**
     * Deletes [role], shown at [index] of [roles], with its permission links.
     */
    suspend fun delete(role: DeviceRole, index: Int) {
        withContext(Dispatchers.IO) { database.deviceRoleQueries.delete(role.id) }
        roles.removeAt(index)
        SyncSnapshotChangeNotifier.onRoleConfigurationChanged()
    }
}
