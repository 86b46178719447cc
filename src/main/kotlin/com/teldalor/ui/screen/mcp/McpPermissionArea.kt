/*
 * Lists the eight permission areas, and their declaration order sets each ordinal.
 */
package com.teldalor.ui.screen.mcp

enum class McpPermissionArea {
    Bookmarks,
    Favorites,
    Recents,
    Tasks,
    Devices,
    Networks,
    Sync,
    Files
}
