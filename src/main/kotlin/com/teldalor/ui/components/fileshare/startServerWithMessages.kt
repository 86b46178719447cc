/*
 * Private pass-through that starts the server by delegating to startServerWithFeedback, which
 * receives the message callback.
 */
package com.teldalor.ui.components.fileshare

import com.teldalor.service.http.server.HttpShareFileServer

/** Запускает сервер с сообщениями пользователю. */
private suspend fun startServerWithMessages(
    server: HttpShareFileServer,
    onShowMessage: (String) -> Unit,
) {
    startServerWithFeedback(server, onShowMessage)
}
