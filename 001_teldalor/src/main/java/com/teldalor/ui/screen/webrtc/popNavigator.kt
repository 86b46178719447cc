package com.teldalor.ui.screen.webrtc

import com.teldalor.ui.navigation.AppNavigator

/** Pops the current page from the custom navigator. */
internal fun popNavigator(navigator: AppNavigator) {
    // Removes the current page from the app's own navigator, not from a system back stack.
    navigator.pop()
}
