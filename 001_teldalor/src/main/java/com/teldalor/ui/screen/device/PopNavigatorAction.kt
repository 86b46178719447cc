package com.teldalor.ui.screen.device

import com.teldalor.ui.navigation.AppNavigator

/**
 * Back action: pops the current screen off the navigator stack.
 */
internal class PopNavigatorAction(
    private val navigator: AppNavigator,
) : () -> Unit {
    /**
     * Each call pops one screen, so calling it twice pops two.
     */
    override fun invoke() {
        navigator.pop()
    }
}
