/*
 * Four permission levels, where Custom has no matching entry among the token presets.
 */
package com.teldalor.ui.screen.mcp

internal enum class McpPermissionLevel {
    ReadOnly,
    Operator,
    Administrator,
    Custom,
}
