/*
 * Adapts AppNavigator.pop into a no-argument callback; each invoke calls pop once.
 */
package com.teldalor.ui.screen.network

import com.teldalor.ui.navigation.AppNavigator

private class NavigatorPopAction2(
    private val navigator: AppNavigator,
) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
