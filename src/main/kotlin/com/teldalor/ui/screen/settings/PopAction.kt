/*
 * Wraps navigator.pop() in a lambda for use as a callback.
 */
package com.teldalor.ui.screen.settings

import com.teldalor.ui.navigation.AppNavigator

internal fun popAction(navigator: AppNavigator): () -> Unit = {
    navigator.pop()
}
