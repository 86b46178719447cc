/*
 * Adapts a list of device permissions to lazy grid cells: each call looks up the permission at an
 * index and draws it with PermissionItem, with the edit and delete callbacks bound to that
 * permission.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.db.DevicePermission

/**
 * Renders the permission at a grid index; callbacks receive that permission, and index must be
 * within items.
 */
class DevicePermissionItemContent(
    private val items: List<DevicePermission>,
    private val onToggleStatus: (DevicePermission) -> Unit,
    private val onEdit: (DevicePermission) -> Unit,
    private val onDelete: (DevicePermission) -> Unit
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, since the list access is
        // unchecked.
        items[index].run {
            // The edit and delete lambdas capture this@run, so they report the cell's own
            // permission; onToggleStatus is passed through as is.
            PermissionItem(
                permission = this,
                onToggleStatus = onToggleStatus,
                onEdit = { onEdit(this@run) },
                onDelete = { onDelete(this@run) },
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        }
    }
}
