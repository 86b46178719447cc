/*
 * Asks the user, through a snackbar with a confirm action and a dismiss button, whether to turn
 * off file sharing. Confirming hands the scope, state, navigator, host state and server to
 * FileShareScreen.stopServiceAndExit. Dismissing only pops the navigator.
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

// 确认停止分享服务的函数，显示确认提示，用户确认后停止分享服务并退出，取消则直接返回上一页
internal suspend fun confirmStopFileShareService(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    navigator: AppNavigator,
    fileShareState: FileShareState,
    httpShareFileServer: HttpShareFileServer
) {
    // With Indefinite duration the snackbar does not time out, so it ends only through the confirm
    // action or a dismissal.
    when (snackbarHostState.showLatestSnackbar(
        message = AppStrings.ui_you_sure_you_want_turn_off_file_sharing_service,
        actionLabel = AppStrings.ui_confirm,
        withDismissAction = true,
        duration = SnackbarDuration.Indefinite
    )) {
        // Stopping the service and leaving the screen are left to stopServiceAndExit.
        SnackbarResult.ActionPerformed -> {
            FileShareScreen.stopServiceAndExit(
                scope,
                fileShareState,
                navigator,
                snackbarHostState,
                httpShareFileServer
            )
        }

        SnackbarResult.Dismissed -> {
            // The service is not stopped on this path; the screen is simply left.
            navigator.pop()
        }
    }
}
