package com.teldalor.ui.screen.file.filter

import androidx.compose.runtime.Composable
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.PendingAreaScreen
import strings.AppStrings

/**
 * Stand-in route until the file issue brings this screen into the build; delete this file then.
 */
class FileFilterScreen : AppScreenRoute {
    @Composable
    override fun Content() = PendingAreaScreen(AppStrings.ui_filter_type)
}
