package com.teldalor.service.http.server

import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.settings.SettingsState
import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing

/**
 * The app's HTTP server for link sharing, on the file-share port: a browser that opens
 * `http://<address>:<port>/` registers as a visitor of [fileShareState] and, once the host allows
 * it, lists and downloads the files it was given and uploads when it may.
 */
class HttpShareFileServer(
    private val fileShareState: FileShareState,
    private val settingsState: SettingsState,
) {
    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    fun isRunning(): Boolean = server != null

    /**
     * Starts listening on [port] on every interface; does nothing while already running. Throws
     * when the port cannot be bound.
     */
    @Synchronized
    fun start(port: Int) {
        if (server != null) return
        server = embeddedServer(CIO, port = port, host = "0.0.0.0") { shareRoutes() }.start(wait = false)
        fileShareState.setHttpServerRunning(true)
    }

    @Synchronized
    fun stop() {
        server?.stop(500, 2000)
        server = null
        fileShareState.setHttpServerRunning(false)
    }

    private fun Application.shareRoutes() {
        routing { }
    }
}
