/*
 * Pairs one permission area with the list of token scopes grouped under it.
 */
package com.teldalor.ui.screen.mcp

import com.teldalor.service.mcp.auth.McpTokenScope

data class McpPermissionGroup(
    val area: McpPermissionArea,
    val scopes: List<McpTokenScope>,
)
