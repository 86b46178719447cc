/*
 * Undoes a navigator binding when its effect leaves composition: detaches the navigator from the
 * main state, then releases stored payloads for its routes.
 */
package com.teldalor.ui.navigator

import androidx.compose.runtime.DisposableEffectResult
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppRoutePayloadStore
import com.teldalor.ui.state.main.MainState

internal class HomeNavigatorBindingDisposable(
    private val mainState: MainState,
    private val appNavigator: AppNavigator,
) : DisposableEffectResult {
    /**
     * Both steps use the same navigator instance, and detaching happens before payload release.
     */
    override fun dispose() {
        mainState.clearNavigator(appNavigator)
        AppRoutePayloadStore.release(appNavigator.routes)
    }
}
