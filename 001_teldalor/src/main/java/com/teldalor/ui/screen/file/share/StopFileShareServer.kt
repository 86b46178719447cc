/*
 * Suspends until the given HttpShareFileServer's stop call returns.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.service.http.server.HttpShareFileServer

suspend fun stopFileShareServer(httpShareFileServer: HttpShareFileServer) {
    httpShareFileServer.stop()
}
