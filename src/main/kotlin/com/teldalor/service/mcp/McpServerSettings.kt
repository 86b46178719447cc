package com.teldalor.service.mcp

import com.russhwolf.settings.Settings

/**
 * The MCP server's settings: whether it runs, its [port], and whether it listens on every
 * interface ([lanAccess]) or on loopback only.
 */
data class McpServerSettings(
    val enabled: Boolean = false,
    val port: Int = McpServerSettingsStore.DEFAULT_PORT,
    val lanAccess: Boolean = false,
)

/**
 * Keeps [McpServerSettings] in the app's settings store.
 */
class McpServerSettingsStore(private val settings: Settings) {
    fun read(): McpServerSettings = McpServerSettings(
        enabled = settings.getBoolean(ENABLED, false),
        port = settings.getInt(PORT, DEFAULT_PORT),
        lanAccess = settings.getBoolean(LAN_ACCESS, false),
    )

    /**
     * Saves [value] and returns what is stored now.
     */
    fun write(value: McpServerSettings): McpServerSettings {
        settings.putBoolean(ENABLED, value.enabled)
        settings.putInt(PORT, value.port)
        settings.putBoolean(LAN_ACCESS, value.lanAccess)
        return read()
    }

    companion object {
        /** Clear of the link-share server's 12040 and the device server's 12041 (link-share port + 1). */
        const val DEFAULT_PORT = 12050
        const val ENABLED = "settings.mcp.enabled"
        const val PORT = "settings.mcp.port"
        const val LAN_ACCESS = "settings.mcp.lanAccess"
    }
}
