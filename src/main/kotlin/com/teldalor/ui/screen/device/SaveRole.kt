/*
 * Saves a new or edited device role and its permission links, then passes the stored role back to
 * the screen and leaves it. The role row is written first, which yields the id. The permission
 * links are then changed by the difference between the old and new id lists. Only after that is
 * the row read back with its permission count.
 */
package com.teldalor.ui.screen.device

import com.teldalor.data.device.DeviceRole
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.localization.getLocalizedComment
import com.teldalor.localization.getLocalizedName
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.utils.SyncSnapshotChangeNotifier
import com.teldalor.utils.awaitDatabaseReady
import com.teldalor.utils.executeAsOneAwait
import com.teldalor.utils.executeAsOneOrNullAwait

internal suspend fun saveRole(
    screen: EditRoleScreen,
    database: TeldaLorDatabase,
    name: String,
    comment: String,
    navigator: AppNavigator,
) {
    val role = screen.role

    // For a new role, this 0 is replaced below by the id of the inserted row.
    var roleId = role?.id ?: 0L

    if (screen.isEdit) {
        // Unchanged localized texts keep the stored original values
        database.deviceRoleQueries.updateRoleById(
            name = if (role != null && name == role.getLocalizedName()) role.name else name,
            comment = if (comment == (role?.getLocalizedComment() ?: "")) role?.comment else comment,
            id = role?.id ?: 0L,
        ).awaitDatabaseReady()
    } else {
        database.deviceRoleQueries.insert(
            name = name,
            comment = comment,
            sortOrder = role?.sortOrder ?: 0L,
        ).awaitDatabaseReady()
        // This must come right after the insert, because it reads the id that the last insert
        // created.
        roleId = database.deviceRoleQueries.lastInsertRowId().executeAsOneAwait()
    }

    // For example, old ids [1, 2] and new ids [2, 3] give toAdd [3] and toRemove [1], and
    // permission 2 stays untouched.
    if (screen.permissionIds != screen.oldPermissionIds) {
        val toAdd = screen.permissionIds.filter { it !in screen.oldPermissionIds }
        val toRemove = screen.oldPermissionIds.filter { it !in screen.permissionIds }

        toAdd.forEach { permissionId ->
            database.deviceRoleDevicePermissionQueries.insert(
                deviceRoleId = roleId,
                devicePermissionId = permissionId
            ).awaitDatabaseReady()
        }

        if (toRemove.isNotEmpty()) {
            database.deviceRoleDevicePermissionQueries.deleteByRoleIdAndDevicePermissionIds(
                deviceRoleId = roleId,
                permissionIds = toRemove
            ).awaitDatabaseReady()
        }
    }

    SyncSnapshotChangeNotifier.onRoleConfigurationChanged()

    val savedRole = database.deviceRoleQueries.selectById(roleId).executeAsOneOrNullAwait()
    // If the row cannot be read back, the screen is left without calling onSave.
    if (savedRole == null) {
        navigator.pop()
        return
    }

    val permissionCount = database.deviceRoleDevicePermissionQueries
        .queryCountByDeviceRoleId(roleId)
        .executeAsOneAwait()

    screen.onSave(
        DeviceRole(
            id = savedRole.id,
            name = savedRole.name,
            comment = savedRole.comment,
            sortOrder = savedRole.sortOrder,
            devicePermissionCount = permissionCount,
        )
    )
    navigator.pop()
}
