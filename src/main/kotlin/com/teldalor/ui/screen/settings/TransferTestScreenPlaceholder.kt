package com.teldalor.ui.screen.settings

import androidx.compose.runtime.Composable
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.PendingAreaScreen
import strings.AppStrings

/**
 * Stand-in route until the device (transfer tests need connected devices) issue brings this screen into the build; delete this file then.
 */
class TransferTestScreen : AppScreenRoute {
    @Composable
    override fun Content() = PendingAreaScreen(AppStrings.dev_transfer_scenarios)
}
