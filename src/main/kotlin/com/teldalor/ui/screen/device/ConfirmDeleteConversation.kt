/*
 * Asks the user through a snackbar to confirm deleting the conversation with this screen's peer.
 * It deletes the stored conversation and leaves the screen only when the snackbar's Delete action
 * is tapped.
 */
package com.teldalor.ui.screen.device

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.DeviceState

import strings.AppStrings

internal suspend fun DeviceMessageScreen.confirmDeleteConversation(
    snackbarHostState: SnackbarHostState,
    deviceState: DeviceState,
    navigator: AppNavigator,
) {
    val result = snackbarHostState.showLatestSnackbar(
        message = AppStrings.device_message_delete_confirm_body,
        actionLabel = AppStrings.ui_delete,
        withDismissAction = true,
        duration = SnackbarDuration.Short,
    )
    // Dismissing the snackbar or letting it time out returns early and keeps the conversation.
    if (result != SnackbarResult.ActionPerformed) return
    deviceState.deleteDeviceMessageConversation(peerDeviceId)
    navigator.pop()
}
