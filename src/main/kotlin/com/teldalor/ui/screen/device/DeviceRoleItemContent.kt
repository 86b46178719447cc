/*
 * Renders one role cell of a lazy grid: it reads the role at the given index, builds edit and
 * delete callbacks and hands them to the screen's RoleItem. Editing pushes an EditRoleScreen whose
 * save callback replaces the entry in state.roles that has the same id. Deleting launches a
 * coroutine on the shared scope that shows a snackbar and then calls state.delete with the role's
 * current position in state.roles.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.teldalor.data.device.DeviceRole
import com.teldalor.localization.getLocalizedName
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.device.DeviceRoleState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

class DeviceRoleItemContent(
    val items: List<DeviceRole>,
    val screen: DeviceRoleScreen,
    val navigator: AppNavigator,
    val state: DeviceRoleState,
    val scope: CoroutineScope,
    val snackbarHostState: SnackbarHostState
) {

    @Composable
    fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The edit writes back to the slot of the role's id in the state's list.
        val onEdit: () -> Unit = remember(navigator, item, state, index) {
            {
                navigator.push(
                    EditRoleScreen(
                        item,
                        { role ->
                            state.roles[state.roles.indexOfFirst { it.id == role.id }] = role
                        }
                    )
                )
            }
        }
        // Remembered so the same lambda is reused across recompositions until scope, item, state
        // or index changes.
        val onDelete: () -> Unit = remember(scope, item, state, index) {
            {
                // The launch is needed because showing the snackbar suspends until the user acts
                // on it, it is dismissed or it times out.
                scope.launch {
                    showDeleteSnackbar(snackbarHostState, item, state, index)
                }
            }
        }
        screen.RoleItem(item, onEdit, onDelete)
    }

    // The role is only deleted once the snackbar's delete action is taken.
    private suspend fun showDeleteSnackbar(
        snackbarHostState: SnackbarHostState,
        role: DeviceRole,
        state: DeviceRoleState,
        index: Int
    ) {
        val roleName = role.getLocalizedName()
        // The when checks both SnackbarResult values, so the result is handled exhaustively.
        when (showLatestSnackbar(
            hostState = snackbarHostState,
            message = roleName,
            actionLabel = AppStrings.ui_delete,
            withDismissAction = true,
            duration = SnackbarDuration.Short
        )) {
            SnackbarResult.ActionPerformed -> {
                // The index is the role's place in the state's list, which a search filter may differ from.
                state.delete(role, state.roles.indexOf(role))
            }
            // A dismissal, whether by the dismiss action or by the short timeout, leaves the state
            // unchanged.
            SnackbarResult.Dismissed -> {}
        }
    }
}
