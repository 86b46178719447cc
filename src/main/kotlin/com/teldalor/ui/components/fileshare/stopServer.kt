package com.teldalor.ui.components.fileshare

import com.teldalor.service.http.server.HttpShareFileServer

/** Останавливает сервер без сообщения пользователю. */
internal suspend fun stopServer(server: HttpShareFileServer) {
    // Unlike starting, stopping shows no message to the user.
    server.stop()
}
