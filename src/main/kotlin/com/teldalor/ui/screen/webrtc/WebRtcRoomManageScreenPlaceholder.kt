package com.teldalor.ui.screen.webrtc

import androidx.compose.runtime.Composable
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.PendingAreaScreen
import strings.AppStrings

/**
 * Stand-in route until the WebRTC issue brings this screen into the build; delete this file then.
 */
class WebRtcRoomManageScreen : AppScreenRoute {
    @Composable
    override fun Content() = PendingAreaScreen(AppStrings.ui_cross_network_management)
}
