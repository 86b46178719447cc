/*
 * No-argument callback that pops the given navigator once each time it runs.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.ui.navigation.AppNavigator

internal class PopNavigatorAction(private val navigator: AppNavigator) : () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
