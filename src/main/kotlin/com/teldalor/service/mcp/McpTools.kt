/*
 * Builds one MCP server per client session, whose tools read or act on the app's state holders.
 * Each tool is registered through the private tool helper, which derives a string-only input
 * schema from the argument names, asks for the session's scopes on every call, and turns any
 * thrown error into an error result. Because of that, failed lookups (first, getValue, toLong,
 * getOrThrow) come back to the client as error text. List tools build a JSON array through list;
 * action tools answer with DONE. Some list tools call load or sync on their holder first; tasks,
 * devices, networks and sync are read as they stand.
 */
package com.teldalor.service.mcp

import com.teldalor.data.main.Local
import com.teldalor.service.mcp.auth.McpTokenScope
import com.teldalor.ui.state.file.FileBookmarkState
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileRecentState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.TaskState
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import strings.AppStrings

/**
 * The MCP tools: for each area a read tool, and the actions its state holder offers, each refused
 * unless the calling token has the tool's scope. The tools answer in JSON text.
 */
class McpTools(
    private val bookmarks: FileBookmarkState,
    private val favorites: FileFavoriteState,
    private val recents: FileRecentState,
    private val tasks: TaskState,
    private val devices: DeviceState,
    private val networks: NetworkState,
    private val files: FileState,
    private val sync: SyncState,
) {
    /**
     * An MCP server for one client session; [scopes] gives the session token's scopes at call time.
     */
    fun server(scopes: suspend () -> Set<McpTokenScope>): Server =
        Server(Implementation(name = "teldalor", version = "1.0.0"), ServerOptions(ServerCapabilities(tools = ServerCapabilities.Tools(false)))).apply {
            tool("bookmarks_list", McpTokenScope.BookmarksRead, scopes) {
                bookmarks.load()
                list(bookmarks.bookmarks) { put("id", it.id); put("name", it.name); put("type", it.type.name); put("path", it.path) }
            }
            // The id arrives as a string, because the schema types every argument as string; a
            // non-numeric value makes toLong throw, and a failed Result is rethrown by getOrThrow,
            // so both become error results.
            tool("bookmarks_delete", McpTokenScope.BookmarksManage, scopes, "id") { args ->
                bookmarks.delete(args.arg("id").toLong()).getOrThrow()
                bookmarks.load()
                DONE
            }
            tool("favorites_list", McpTokenScope.FavoritesRead, scopes) {
                favorites.sync()
                list(favorites.favorites) {
                    put("id", it.id); put("name", it.name); put("path", it.path); put("protocol", it.protocol.name)
                    put("protocolId", it.protocolId); put("isDirectory", it.isDirectory); put("isFixed", it.isFixed)
                }
            }
            tool("favorites_toggle_pin", McpTokenScope.FavoritesManage, scopes, "id") { args ->
                favorites.sync()
                // first throws when no favorite has the id, for example after another client
                // deleted it; the helper reports that as an error result.
                favorites.updateFixed(favorites.favorites.first { it.id == args.arg("id").toLong() })
                DONE
            }
            tool("favorites_delete", McpTokenScope.FavoritesManage, scopes, "id") { args ->
                favorites.sync()
                favorites.delete(favorites.favorites.first { it.id == args.arg("id").toLong() })
                DONE
            }
            tool("recents_list", McpTokenScope.RecentsRead, scopes) {
                recents.load()
                list(recents.recents) {
                    put("id", it.id); put("name", it.name); put("path", it.path); put("protocol", it.protocol.name)
                    put("isDirectory", it.isDirectory); put("openedAt", it.openedAt)
                }
            }
            tool("recents_clear", McpTokenScope.RecentsManage, scopes) {
                recents.clear()
                DONE
            }
            // No reload happens here, so the fields come from the task objects as they are at call
            // time.
            tool("tasks_list", McpTokenScope.TasksRead, scopes) {
                list(tasks.tasks) {
                    put("key", it.key); put("type", it.type.name); put("status", it.status.name)
                    put("done", it.currentProgressCur()); put("total", it.currentProgressMax()); put("failures", it.failureCount())
                }
            }
            // task(args) parses key to Long and picks the matching task; an unknown key throws
            // before the request is made.
            tool("tasks_pause", McpTokenScope.TasksOperate, scopes, "key") { args -> tasks.requestPause(task(args)); DONE }
            tool("tasks_resume", McpTokenScope.TasksOperate, scopes, "key") { args -> tasks.requestResume(task(args)); DONE }
            tool("tasks_cancel", McpTokenScope.TasksOperate, scopes, "key") { args -> tasks.requestCancel(task(args)); DONE }
            // requestDeleteTasks takes a list of keys; here it is given the single resolved key.
            tool("tasks_delete", McpTokenScope.TasksManage, scopes, "key") { args ->
                tasks.requestDeleteTasks(listOf(task(args).key))
                DONE
            }
            tool("devices_list", McpTokenScope.DevicesRead, scopes) {
                list(devices.socketDevices) {
                    put("id", it.id); put("name", it.name); put("host", it.host); put("type", it.deviceType.name)
                    put("connectType", it.connectType.name)
                }
            }
            // Device ids are compared as strings, unlike the Long ids of the other areas.
            tool("devices_disconnect", McpTokenScope.DevicesOperate, scopes, "id") { args ->
                devices.disconnectSocketDevice(devices.socketDevices.first { it.id == args.arg("id") })
                DONE
            }
            tool("networks_list", McpTokenScope.NetworksRead, scopes) {
                list(networks.entries) {
                    put("id", it.id); put("name", it.network.name); put("protocol", it.network.protocol); put("host", it.network.host)
                    // connected is true when the entry is found in connectedEntries by equality.
                    put("connected", it in networks.connectedEntries)
                }
            }
            tool("networks_connect", McpTokenScope.NetworksOperate, scopes, "id") { args ->
                networks.connect(network(args)).getOrThrow()
                DONE
            }
            tool("networks_disconnect", McpTokenScope.NetworksOperate, scopes, "id") { args -> networks.disconnect(network(args)); DONE }
            tool("networks_remove", McpTokenScope.NetworksManage, scopes, "id") { args -> networks.removeEntry(network(args)); DONE }
            tool("sync_list", McpTokenScope.SyncRead, scopes) {
                list(sync.tasks) {
                    put("id", it.id); put("name", it.name); put("mode", it.mode.name); put("source", it.sourcePath)
                    put("target", it.targetPath); put("enabled", it.enabled); put("status", it.lastStatus.name)
                }
            }
            // The reply is DONE whatever runNowIfIdle does with the task; only a thrown error
            // changes the answer.
            tool("sync_run", McpTokenScope.SyncOperate, scopes, "id") { args ->
                sync.runNowIfIdle(args.arg("id").toLong(), ignoreConditions = false)
                DONE
            }
            tool("sync_delete", McpTokenScope.SyncManage, scopes, "id") { args -> sync.deleteTask(args.arg("id").toLong()); DONE }
            // The path is always listed on a Local() endpoint, and a failed Result becomes an
            // error result.
            tool("files_list", McpTokenScope.FilesRead, scopes, "path") { args ->
                list(files.getFileAndFolder(args.arg("path"), Local()).getOrThrow()) {
                    put("name", it.name); put("path", it.path); put("isDirectory", it.isDirectory); put("size", it.size)
                }
            }
        }

    /**
     * Shared lookup for the four task actions; throws when no task has the parsed key.
     */
    private fun task(args: JsonObject) = tasks.tasks.first { it.key == args.arg("key").toLong() }

    /**
     * Shared lookup for the three network actions, matching entry ids as Long.
     */
    private fun network(args: JsonObject) = networks.entries.first { it.id == args.arg("id").toLong() }

    /**
     * Adds the tool [name] with string [arguments]; it runs [run] only when [scopes] hold [scope],
     * and reports a thrown error as an error result.
     */
    private fun Server.tool(
        name: String,
        scope: McpTokenScope,
        scopes: suspend () -> Set<McpTokenScope>,
        vararg arguments: String,
        run: suspend (JsonObject) -> String,
    ) {
        // For arguments ("id") this gives properties {"id":{"type":"string"}} and required ["id"];
        // a tool with no arguments gets empty properties and an empty required list.
        val schema = ToolSchema(
            properties = buildJsonObject { arguments.forEach { put(it, buildJsonObject { put("type", "string") }) } },
            required = arguments.toList(),
        )
        // The description is derived rather than written: favorites_toggle_pin with
        // FavoritesManage gives "Favorites: toggle pin".
        addTool(name = name, description = "${scope.area.name}: ${name.substringAfter('_').replace('_', ' ')}", inputSchema = schema) { request ->
            if (scope !in scopes()) {
                // Without the scope, run is never invoked, and the error text names the missing
                // scope.
                CallToolResult(content = listOf(TextContent(AppStrings.ui_mcp_scope_missing_arg0.format(scope.name))), isError = true)
            } else {
                // Missing arguments are replaced by an empty object, so arg fails inside
                // runCatching and the call ends in an error result rather than a crash. A success
                // returns run's text; a failure returns the error's message, or its toString when
                // the message is null.
                runCatching { run(request.arguments ?: JsonObject(emptyMap())) }.fold(
                    { CallToolResult(content = listOf(TextContent(it))) },
                    { CallToolResult(content = listOf(TextContent(it.message ?: it.toString())), isError = true) },
                )
            }
        }
    }

    /**
     * getValue throws when the key is absent and jsonPrimitive throws for an object or array;
     * content gives the bare text, so a number 5 and a string "5" both yield "5".
     */
    private fun JsonObject.arg(name: String): String = getValue(name).jsonPrimitive.content

    /**
     * toList takes a snapshot of the items before iterating, and fields adds each item's
     * properties to one object of the array.
     */
    private fun <T> list(items: List<T>, fields: kotlinx.serialization.json.JsonObjectBuilder.(T) -> Unit): String =
        buildJsonArray { items.toList().forEach { add(buildJsonObject { fields(it) }) } }.toString()

    private companion object {
        // Fixed JSON reply that every action tool returns on success.
        const val DONE = "{\"done\":true}"
    }
}
