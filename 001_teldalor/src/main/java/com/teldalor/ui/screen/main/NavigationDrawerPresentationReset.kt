/*
 * When its effect is disposed, sets the navigation drawer presentation flag in MainState back to
 * false.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.DisposableEffectResult
import com.teldalor.ui.state.main.MainState

class NavigationDrawerPresentationReset(
    private val mainState: MainState,
) : DisposableEffectResult {
    override fun dispose() {
        mainState.updateNavigationDrawerPresentation(false)
    }
}
