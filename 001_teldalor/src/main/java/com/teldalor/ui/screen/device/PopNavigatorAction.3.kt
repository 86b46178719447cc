/*
 * Wraps navigator.pop() as a no-argument callback.
 */
package com.teldalor.ui.screen.device

import com.teldalor.ui.navigation.AppNavigator

private class PopNavigatorAction(private val navigator: AppNavigator) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
