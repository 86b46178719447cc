package com.teldalor.ui.screen.mcp

import androidx.compose.runtime.Composable
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.PendingAreaScreen
import strings.AppStrings

/**
 * Stand-in route until the MCP issue brings this screen into the build; delete this file then.
 */
object McpManageScreen : AppScreenRoute {
    @Composable
    override fun Content() = PendingAreaScreen(AppStrings.ui_mcp)
}
