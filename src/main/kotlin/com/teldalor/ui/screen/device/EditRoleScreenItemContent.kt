/*
 * Renders one permission cell of a lazy grid on the role editing screen. It casts the entry to a
 * DevicePermission, marks it checked when its id is in the screen's permissionIds, and hands two
 * remembered handlers to the screen's PermissionItem.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.teldalor.db.DevicePermission
import com.teldalor.ui.state.device.DevicePermissionState
import kotlinx.coroutines.CoroutineScope

internal class EditRoleScreenItemContent(
  private val items: List<Any?>,
  private val screen: EditRoleScreen,
  private val scope: CoroutineScope,
  private val permissionState: DevicePermissionState,
) {
  @Composable
  fun invoke(itemsScope: LazyGridItemScope, index: Int) {
    // The cast throws if the entry at this index is not a DevicePermission, so items must hold
    // only permissions.
    val permission = items[index] as DevicePermission
    val isSelected = screen.permissionIds.contains(permission.id)
    // Keyed on index, so each grid slot keeps one handler across recompositions until scope, state
    // or index changes.
    val onPermissionSelection = remember(scope, permissionState, index) {
      PermissionChangeHandler(
        scope = scope,
        permissionState = permissionState,
        index = index,
      )
    }
    val onPermissionToggle = remember(screen, permission) {
      TogglePermission(
        screen = screen,
        permission = permission,
      )
    }
    screen.PermissionItem(
      isChecked = isSelected,
      permission = permission,
      onToggleStatus = onPermissionSelection,
      onClick = onPermissionToggle,
    )
  }
}
