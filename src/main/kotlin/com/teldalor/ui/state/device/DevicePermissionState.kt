package com.teldalor.ui.state.device

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.db.DevicePermission
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.utils.SyncSnapshotChangeNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The path permissions roles are made of, as stored in the database.
 */
class DevicePermissionState(private val database: TeldaLorDatabase) {
    val permissions: SnapshotStateList<DevicePermission> =
        mutableStateListOf(*database.devicePermissionQueries.selectAll().executeAsList().toTypedArray())

    /**
     * Saves a new permission on [path], with no rights ticked yet, and lists it.
     */
    suspend fun create(path: String, comment: String?) {
        val id = withContext(Dispatchers.IO) {
            database.devicePermissionQueries.insert(path, comment, useAll = false, read = false, write = false, remove = false, rename = false)
        }
        permissions.add(DevicePermission(id, path, comment, useAll = false, read = false, write = false, remove = false, rename = false))
    }

    /**
     * Saves [permission] and shows it at [index] of [permissions].
     */
    suspend fun update(permission: DevicePermission, index: Int) {
        withContext(Dispatchers.IO) { database.devicePermissionQueries.update(permission) }
        permissions[index] = permission
        SyncSnapshotChangeNotifier.onRoleConfigurationChanged()
    }

    /**
     * Deletes [permission], shown at [index] of [permissions], and takes it out of every role.
     */
    suspend fun delete(permission: DevicePermission, index: Int) {
        withContext(Dispatchers.IO) { database.devicePermissionQueries.delete(permission.id) }
        permissions.removeAt(index)
        SyncSnapshotChangeNotifier.onRoleConfigurationChanged()
    }
}
