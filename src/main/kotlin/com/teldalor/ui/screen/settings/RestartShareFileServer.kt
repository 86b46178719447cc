/*
 * Restarts the share file server on the given port, stopping it before start is called.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.service.http.server.HttpShareFileServer

suspend fun restartShareFileServer(
    httpShareFileServer: HttpShareFileServer,
    port: Int
) {
    httpShareFileServer.stop()
    httpShareFileServer.start(port = port)
}
