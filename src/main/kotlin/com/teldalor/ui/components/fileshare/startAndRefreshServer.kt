/*
 * Starts the share server, then copies its running status into Compose state.
 */
package com.teldalor.ui.components.fileshare

import androidx.compose.runtime.MutableState
import com.teldalor.service.http.server.HttpShareFileServer

/** Запускает сервер и синхронизирует состояние его работы. */
suspend fun startAndRefreshServer(
    server: HttpShareFileServer,
    onShowMessage: (String) -> Unit,
    isRunningState: MutableState<Boolean>,
) {
    startServerWithFeedback(server, onShowMessage)
    // Queried after startup returns, so the state reflects the actual outcome rather than the
    // intent.
    setIsRunning(isRunningState, server.isRunning())
}
