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
import kotlinx.coroutines.Dispatchers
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
        // Keyed on index as well as item, so a role moving position rebuilds the callback and the
        // edit writes back to the right slot.
        val onEdit: () -> Unit = remember(navigator, item, state, index) {
            {
                navigator.push(
                    EditRoleScreen(
                        item,
                        { role ->
                            state.roles[index] = role
                            println(state.roles[index])
                            println(role)
                        }
                    )
                )
            }
        }
        val onDelete: () -> Unit = remember(scope, item, state, index) {
            {
                // Launched off the caller so the composable does not wait for the snackbar to
                // finish.
                scope.launch(Dispatchers.Default) {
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
        // Dismissal, by timeout or the dismiss button, leaves the role in place.
        when (showLatestSnackbar(
            snackbarHostState = snackbarHostState,
            messagePattern = roleName,
            actionLabel = AppStrings.ui_delete,
            withDismissAction = true,
            duration = SnackbarDuration.Short
        )) {
            SnackbarResult.ActionPerformed -> {
                // Passes both the role and its index captured when the item was composed.
                state.delete(role, index)
            }
            SnackbarResult.Dismissed -> {}
        }
    }
}
