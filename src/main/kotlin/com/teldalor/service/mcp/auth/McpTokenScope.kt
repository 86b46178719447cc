package com.teldalor.service.mcp.auth

import com.teldalor.ui.screen.mcp.McpPermissionArea
import com.teldalor.ui.screen.mcp.McpTokenPreset

/**
 * What a token may do in one [area]; [preset] is the smallest preset that grants it (the read
 * scopes come with ReadOnly, the operate scopes with Operator, the manage scopes with Administrator).
 * Sync has no scopes yet: its state is not in this build.
 */
enum class McpTokenScope(val area: McpPermissionArea, internal val preset: McpTokenPreset) {
    BookmarksRead(McpPermissionArea.Bookmarks, McpTokenPreset.ReadOnly),
    BookmarksManage(McpPermissionArea.Bookmarks, McpTokenPreset.Administrator),
    FavoritesRead(McpPermissionArea.Favorites, McpTokenPreset.ReadOnly),
    FavoritesManage(McpPermissionArea.Favorites, McpTokenPreset.Administrator),
    RecentsRead(McpPermissionArea.Recents, McpTokenPreset.ReadOnly),
    RecentsManage(McpPermissionArea.Recents, McpTokenPreset.Administrator),
    TasksRead(McpPermissionArea.Tasks, McpTokenPreset.ReadOnly),
    TasksOperate(McpPermissionArea.Tasks, McpTokenPreset.Operator),
    TasksManage(McpPermissionArea.Tasks, McpTokenPreset.Administrator),
    DevicesRead(McpPermissionArea.Devices, McpTokenPreset.ReadOnly),
    DevicesOperate(McpPermissionArea.Devices, McpTokenPreset.Operator),
    NetworksRead(McpPermissionArea.Networks, McpTokenPreset.ReadOnly),
    NetworksOperate(McpPermissionArea.Networks, McpTokenPreset.Operator),
    NetworksManage(McpPermissionArea.Networks, McpTokenPreset.Administrator),
    SyncRead(McpPermissionArea.Sync, McpTokenPreset.ReadOnly),
    SyncOperate(McpPermissionArea.Sync, McpTokenPreset.Operator),
    SyncManage(McpPermissionArea.Sync, McpTokenPreset.Administrator),
    FilesRead(McpPermissionArea.Files, McpTokenPreset.ReadOnly),
}

/**
 * The scopes [this] preset grants: its own and those of the smaller presets.
 */
internal fun McpTokenPreset.scopes(): Set<McpTokenScope> = McpTokenScope.entries.filter { it.preset <= this }.toSet()
