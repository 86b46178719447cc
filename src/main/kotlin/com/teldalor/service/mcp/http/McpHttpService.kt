package com.teldalor.service.mcp.http

import com.teldalor.service.http.server.SocketClientIPEnum
import com.teldalor.service.http.server.getAllIPAddresses
import com.teldalor.service.http.server.startCioServer
import com.teldalor.service.mcp.McpServerSettings
import com.teldalor.service.mcp.McpServerSettingsStore
import com.teldalor.service.mcp.McpTools
import com.teldalor.service.mcp.auth.McpTokenRepository
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.response.respond
import io.modelcontextprotocol.kotlin.sdk.server.mcpStreamableHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import strings.AppStrings
import java.net.InetAddress

/**
 * The MCP server as the screen and the app's lifecycle drive it; each call returns the status after it.
 */
interface McpHttpServiceInterface {
    fun status(): McpHttpServiceStatus
    suspend fun start(settings: McpServerSettings): McpHttpServiceStatus
    suspend fun stop(): McpHttpServiceStatus
    suspend fun restart(settings: McpServerSettings): McpHttpServiceStatus
}

/**
 * Whether the server runs, on which [port], the addresses it can be reached at, and why it failed
 * to start ([errorMessage]).
 */
data class McpHttpServiceStatus(
    val running: Boolean = false,
    val port: Int = 0,
    val endpoints: List<McpAdvertisedEndpoint> = emptyList(),
    val errorMessage: String? = null,
)

/**
 * One address the server can be reached at; [url] is the MCP endpoint there.
 */
data class McpAdvertisedEndpoint(val host: String, val port: Int) {
    val url: String get() = "http://$host:$port$MCP_PATH"
}

const val MCP_PATH = "/mcp"

/**
 * Serves [tools] over MCP's Streamable HTTP at [MCP_PATH] (Ktor CIO), on loopback or, with LAN
 * access, on every interface. Every request needs `Authorization: Bearer <token>` with an enabled
 * token of [tokenRepository]; others get 401.
 */
class McpHttpService(
    private val tokenRepository: McpTokenRepository,
    private val tools: McpTools,
) : McpHttpServiceInterface {
    private val mutex = Mutex()
    private var server: EmbeddedServer<*, *>? = null
    private var current = McpHttpServiceStatus()

    override fun status(): McpHttpServiceStatus = current

    override suspend fun start(settings: McpServerSettings): McpHttpServiceStatus = mutex.withLock { startLocked(settings) }

    override suspend fun stop(): McpHttpServiceStatus = mutex.withLock { stopLocked() }

    override suspend fun restart(settings: McpServerSettings): McpHttpServiceStatus = mutex.withLock {
        stopLocked()
        startLocked(settings)
    }

    private suspend fun startLocked(settings: McpServerSettings): McpHttpServiceStatus {
        if (server != null) return current
        val loopback = InetAddress.getLoopbackAddress().hostAddress
        current = withContext(Dispatchers.IO) {
            runCatching {
                server = startCioServer("MCP server", settings.port, if (settings.lanAccess) "0.0.0.0" else loopback) {
                    mcpModule(settings.lanAccess)
                }
                val hosts = listOf(loopback) + if (settings.lanAccess) getAllIPAddresses(SocketClientIPEnum.IPV4_UP) else emptyList()
                McpHttpServiceStatus(running = true, port = settings.port, endpoints = hosts.map { McpAdvertisedEndpoint(it, settings.port) })
            }.getOrElse {
                server = null
                McpHttpServiceStatus(errorMessage = AppStrings.ui_mcp_start_failed_arg0.format(it.message ?: it.toString()))
            }
        }
        return current
    }

    private suspend fun stopLocked(): McpHttpServiceStatus {
        withContext(Dispatchers.IO) { server?.stop(500, 2000) }
        server = null
        current = McpHttpServiceStatus()
        return current
    }

    private fun Application.mcpModule(lanAccess: Boolean) {
        install(createApplicationPlugin("McpBearerToken") {
            onCall { call ->
                val bearer = call.bearer()
                if (bearer == null || tokenRepository.verify(bearer) == null) call.respond(HttpStatusCode.Unauthorized)
            }
        })
        // LAN clients send this machine's LAN address as Host, so the loopback-only host check is off then.
        mcpStreamableHttp(path = MCP_PATH, enableDnsRebindingProtection = !lanAccess) {
            val bearer = call.bearer().orEmpty()
            tools.server { tokenRepository.verify(bearer)?.scopes.orEmpty() }
        }
    }

    private fun ApplicationCall.bearer(): String? =
        request.headers[HttpHeaders.Authorization]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
}

/**
 * Starts the MCP server when the app comes up with it enabled, and stops it when the app closes.
 */
class McpHttpServiceLifecycle(
    private val settingsStore: McpServerSettingsStore,
    private val service: McpHttpServiceInterface,
) {
    suspend fun enterForeground() {
        val settings = settingsStore.read()
        if (settings.enabled) service.start(settings)
    }

    suspend fun onAppClosing() {
        service.stop()
    }
}
