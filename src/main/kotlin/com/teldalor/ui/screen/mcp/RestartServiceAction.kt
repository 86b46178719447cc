/*
 * Restarts the MCP HTTP service with the supplied settings.
 */
package com.teldalor.ui.screen.mcp

import com.teldalor.service.mcp.McpServerSettings
import com.teldalor.service.mcp.http.McpHttpServiceInterface
import com.teldalor.service.mcp.http.McpHttpServiceStatus

/**
 * Hands off to service.restart and returns the status it gives back unchanged.
 */
internal suspend fun restartServiceAction(
    service: McpHttpServiceInterface,
    settings: McpServerSettings
): McpHttpServiceStatus = service.restart(settings)
