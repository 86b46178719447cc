/*
 * A callback that calls pop on the given navigator each time it is invoked.
 */
package com.teldalor.ui.screen.webrtc

import com.teldalor.ui.navigation.AppNavigator

private class PopNavigatorAction(
    private val navigator: AppNavigator
) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
