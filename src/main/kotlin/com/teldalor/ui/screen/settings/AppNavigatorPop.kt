package com.teldalor.ui.screen.settings

import com.teldalor.ui.navigation.AppNavigator

// Calls [AppNavigator.pop] and drops its result.
internal class AppNavigatorPop(private val receiver: AppNavigator) : () -> Unit {
    /**
     * Drops the result so that a pop can be passed wherever a plain () -> Unit callback is
     * expected.
     */
    override fun invoke() {
        receiver.pop()
    }
}
