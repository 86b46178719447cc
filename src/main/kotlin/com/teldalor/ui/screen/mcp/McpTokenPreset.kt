/*
 * Three token presets, named the same as the first three permission levels.
 */
package com.teldalor.ui.screen.mcp

internal enum class McpTokenPreset {
    ReadOnly,
    Operator,
    Administrator,
}
