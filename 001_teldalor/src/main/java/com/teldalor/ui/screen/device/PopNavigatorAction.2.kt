/*
 * Wraps a navigator as a no-argument function that pops it when invoked.
 */
package com.teldalor.ui.screen.device

import com.teldalor.ui.navigation.AppNavigator

private class PopNavigatorAction(private val navigator: AppNavigator) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
