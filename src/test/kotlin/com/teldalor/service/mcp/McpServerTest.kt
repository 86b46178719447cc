/*
 * Tests the MCP HTTP service, started through McpHttpServiceLifecycle on a free port as the app
 * does at startup. One path uses the MCP SDK client over a Ktor CIO client with SSE. Another sends
 * raw initialize requests with the JDK client, to read only the status code. Tokens come from
 * McpTokenRepository and are sent as Bearer secrets. @After closes the app lifecycle, which stops
 * the server, and then closes the Ktor client.
 */
package com.teldalor.service.mcp

import com.teldalor.FreshAppData
import com.teldalor.uncaughtDuring
import com.teldalor.service.mcp.auth.McpTokenRepository
import com.teldalor.service.mcp.auth.McpTokenScope
import com.teldalor.service.mcp.auth.scopes
import com.teldalor.service.mcp.http.McpHttpServiceInterface
import com.teldalor.service.mcp.http.McpHttpServiceLifecycle
import com.teldalor.ui.screen.mcp.McpPermissionLevel
import com.teldalor.ui.screen.mcp.McpTokenPreset
import com.teldalor.ui.screen.mcp.permissionLevel
import com.teldalor.ui.state.file.DrawerBookmarkType
import com.teldalor.ui.state.file.FileBookmarkState
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpClientTransport
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.koin.mp.KoinPlatform
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class McpServerTest {
    @get:Rule
    val app = FreshAppData()

    /**
     * These getters re-resolve from Koin on every access, so they always reach the current test's
     * instances.
     */
    private val koin get() = KoinPlatform.getKoin()
    private val service get() = koin.get<McpHttpServiceInterface>()
    private val tokens get() = koin.get<McpTokenRepository>()
    private val http = HttpClient(CIO) { install(SSE) }
    private var url = ""

    @Before
    fun start() = runBlocking {
        val port = ServerSocket(0).use { it.localPort }
        // enabled must be true, or enterForeground would have nothing to start.
        koin.get<McpServerSettingsStore>().write(McpServerSettings(enabled = true, port = port))
        // Started as at program start.
        koin.get<McpHttpServiceLifecycle>().enterForeground()
        // The first advertised endpoint is used as the MCP URL for every client in the test.
        url = service.status().endpoints.first().url
    }

    @After
    fun stop() = runBlocking {
        koin.get<McpHttpServiceLifecycle>().onAppClosing()
        http.close()
    }

    private suspend fun connect(token: String): Client = Client(Implementation("test", "1.0")).apply {
        // Every request the transport sends carries the token as a Bearer Authorization header.
        connect(StreamableHttpClientTransport(http, url, requestBuilder = { header(HttpHeaders.Authorization, "Bearer $token") }))
    }

    /** The HTTP status of an initialize request sent with [token]. */
    private fun initializeStatus(token: String?): Int {
        // This is a minimal JSON-RPC initialize call. It is enough to pass or fail the auth check,
        // and the Accept header allows both plain JSON and event-stream replies.
        val body = """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-06-18","capabilities":{},"clientInfo":{"name":"t","version":"1"}}}"""
        val request = HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/json")
            .header("Accept", "application/json, text/event-stream")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        // The body is discarded; only the status code matters.
        return java.net.http.HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
    }

    @Test
    fun aReadOnlyTokenListsTheToolsAndReadsBookmarksButCannotOperate() = runBlocking {
        koin.get<FileBookmarkState>().add("Projects", DrawerBookmarkType.Custom, "/tmp/projects").getOrThrow()
        val secret = tokens.create("agent", McpTokenPreset.ReadOnly.scopes()).token
        val client = connect(secret)

        val names = client.listTools().tools.map { it.name }
        // tasks_pause is listed even for a ReadOnly token, so listing tools is not limited by
        // scope.
        assertTrue("bookmarks_list" in names && "tasks_pause" in names)
        val bookmarks = client.callTool("bookmarks_list", emptyMap())!!
        assertTrue((bookmarks.content.single() as TextContent).text.contains("Projects"))
        val pause = client.callTool("tasks_pause", mapOf("key" to "1"))!!
        // Calling an operate tool returns an error result rather than throwing, and its text names
        // the missing TasksOperate scope.
        assertEquals(true, pause.isError)
        assertTrue((pause.content.single() as TextContent).text.contains(McpTokenScope.TasksOperate.name))
        client.close()
    }

    @Test
    fun onlyTheCurrentSecretOfAnEnabledTokenIsLetIn() = runBlocking {
        val old = tokens.create("agent", McpTokenPreset.ReadOnly.scopes()).token
        // The part before the first '.' is the token's lookup id, which rotate and setEnabled
        // take.
        val lookupId = old.substringBefore('.')
        assertEquals(401, initializeStatus(null))
        assertEquals(200, initializeStatus(old))

        val rotated = tokens.rotate(lookupId).token
        // After rotation, the old secret gets 401 and only the new one gets 200. Disabling the
        // token then turns the new secret away as well.
        assertEquals(401, initializeStatus(old))
        assertEquals(200, initializeStatus(rotated))
        tokens.setEnabled(lookupId, false)
        assertEquals(401, initializeStatus(rotated))
    }

    @Test
    fun closingTheAppStopsTheServerAndLanAccessAdvertisesThisMachinesAddresses() = runBlocking {
        // This stops the server @Before started, so the port is free for the new start below.
        koin.get<McpHttpServiceLifecycle>().onAppClosing()
        assertFalse(service.status().running)
        val port = ServerSocket(0).use { it.localPort }
        val status = service.start(McpServerSettings(enabled = true, port = port, lanAccess = true))
        val lan = com.teldalor.service.http.server.getAllIPAddresses(com.teldalor.service.http.server.SocketClientIPEnum.IPV4_UP)
        assertTrue(status.running)
        // Every up IPv4 address of this machine appears among the endpoint hosts.
        assertTrue(status.endpoints.map { it.host }.containsAll(lan))
    }

    @Test
    fun aTakenPortComesBackAsTheFailedStatusAndNothingIsThrown() = runBlocking {
        koin.get<McpHttpServiceLifecycle>().onAppClosing()
        val uncaught = ServerSocket(0).use { taken ->
            uncaughtDuring {
                // A port already in use makes start return a status that is not running, with an
                // "already in use" message. Nothing is thrown, and the uncaught list stays empty.
                val status = runBlocking { service.start(McpServerSettings(enabled = true, port = taken.localPort)) }
                assertFalse(status.running)
                assertTrue(status.errorMessage.orEmpty().contains("already in use"), status.errorMessage)
            }
        }
        assertEquals(emptyList(), uncaught)
    }

    @Test
    fun presetsGrowFromReadOnlyToAdministratorAndOtherSetsAreCustom() {
        val read = McpTokenPreset.ReadOnly.scopes()
        val operate = McpTokenPreset.Operator.scopes()
        val admin = McpTokenPreset.Administrator.scopes()
        // The presets nest, ReadOnly inside Operator inside Administrator, and Administrator holds
        // every scope.
        assertTrue(operate.containsAll(read) && admin.containsAll(operate) && admin == McpTokenScope.entries.toSet())
        assertFalse(McpTokenScope.TasksOperate in read || McpTokenScope.TasksManage in operate)
        assertEquals(McpPermissionLevel.Operator, operate.permissionLevel())
        // A set that matches no preset, such as ReadOnly plus TasksManage, is reported as Custom.
        assertEquals(McpPermissionLevel.Custom, (read + McpTokenScope.TasksManage).permissionLevel())
    }
}
