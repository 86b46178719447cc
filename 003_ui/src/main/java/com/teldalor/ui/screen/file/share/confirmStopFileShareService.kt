/*
 * Asks the user through a snackbar whether to turn off file sharing, then either stops the service
 * through stopServiceAndExit or just leaves the screen.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.teldalor.service.http.server.HttpShareFileServer
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileShareState

import kotlinx.coroutines.CoroutineScope

import strings.AppStrings

private suspend fun confirmStopFileShareService(
    snackbarHostState: SnackbarHostState,
    navigator: AppNavigator,
    scope: CoroutineScope,
    fileShareState: FileShareState,
    httpShareFileServer: HttpShareFileServer,
) {
    // Indefinite duration means the snackbar never times out, so this call suspends until the user
    // confirms or dismisses it.
    snackbarHostState.showLatestSnackbar(
        message = AppStrings.ui_you_sure_you_want_turn_off_file_sharing_service,
        actionLabel = AppStrings.ui_confirm,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite,
    )
        .let {
            when (it) {
                // Only the confirm action hands the scope, state, navigator and server to
                // stopServiceAndExit.
                SnackbarResult.ActionPerformed -> {
                    stopServiceAndExit(scope, fileShareState, navigator, snackbarHostState, httpShareFileServer)
                }

                // Dismissing pops the screen without touching the server or the share state.
                SnackbarResult.Dismissed -> {
                    navigator.pop()
                }
            }
        }
}
