package com.teldalor.ui.screen.network

import androidx.compose.runtime.Composable
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.PendingAreaScreen
import strings.AppStrings

/**
 * Stand-in route until the network issue brings this screen into the build; delete this file then.
 */
class NetworkManageScreen : AppScreenRoute {
    @Composable
    override fun Content() = PendingAreaScreen(AppStrings.ui_network_management)
}
