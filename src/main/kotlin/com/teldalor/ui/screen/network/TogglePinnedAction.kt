/*
 * Wraps NetworkManageScreen.togglePinned as a no-argument callback, binding the entry, coroutine
 * scope and network state it needs at construction.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.CoroutineScope

internal class TogglePinnedAction(
    private val entry: NetworkEntry,
    private val scope: CoroutineScope,
    private val networkState: NetworkState,
) : () -> Unit {
    override fun invoke() {
        NetworkManageScreen.togglePinned(scope, networkState, entry)
    }
}
