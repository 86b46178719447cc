/*
 * Wraps popping the app navigator in a no-argument callback object.
 */
package com.teldalor.ui.screen.network

import com.teldalor.ui.navigation.AppNavigator

private class PopNavigatorAction(
    private val navigator: AppNavigator
) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
