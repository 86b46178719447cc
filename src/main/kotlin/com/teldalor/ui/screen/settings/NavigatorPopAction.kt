/*
 * Wraps AppNavigator.pop as a no-argument callback, so each invocation calls pop once.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.ui.navigation.AppNavigator

private class NavigatorPopAction(
    private val navigator: AppNavigator,
) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
