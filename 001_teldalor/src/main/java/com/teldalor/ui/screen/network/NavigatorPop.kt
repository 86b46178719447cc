package com.teldalor.ui.screen.network

import com.teldalor.ui.navigation.AppNavigator

/**
 * Adapts [AppNavigator.pop] to a callback that ignores its result.
 */
private class NavigatorPop(private val navigator: AppNavigator) : () -> Unit {
    override fun invoke() {
        // The popped result is dropped.
        navigator.pop()
    }
}
