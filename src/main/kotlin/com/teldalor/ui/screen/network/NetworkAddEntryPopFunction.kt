/*
 * Wraps a navigator pop as a () -> Unit callback object.
 */
package com.teldalor.ui.screen.network

import com.teldalor.ui.navigation.AppNavigator

internal class NetworkAddEntryPopFunction(private val navigator: AppNavigator) :
    () -> Unit {
    override fun invoke() {
        navigator.pop()
    }
}
