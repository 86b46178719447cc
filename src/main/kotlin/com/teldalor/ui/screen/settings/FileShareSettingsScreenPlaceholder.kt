package com.teldalor.ui.screen.settings

import androidx.compose.runtime.Composable
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.PendingAreaScreen
import strings.AppStrings

/**
 * Stand-in route until the link share (the screen needs device roles and the share server) issue brings this screen into the build; delete this file then.
 */
class FileShareSettingsScreen : AppScreenRoute {
    @Composable
    override fun Content() = PendingAreaScreen(AppStrings.settings_file_share_title)
}
