package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.Composable
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.PendingAreaScreen
import strings.AppStrings

/**
 * Stand-in route until the link share issue brings this screen into the build; delete this file then.
 */
class FileShareManageScreen : AppScreenRoute {
    @Composable
    override fun Content() = PendingAreaScreen(AppStrings.ui_share_management)
}
