/*
 * Adds a network to the shared network state, then pops the current screen.
 */
package com.teldalor.ui.screen.network

import androidx.compose.runtime.MutableState

import com.teldalor.data.main.network.Network
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.NetworkState

internal suspend fun saveNetworkAndPop(
    networkState: NetworkState,
    network: Network,
    navigator: AppNavigator,
    saveToDatabase: MutableState<Boolean>
) {
    // saveToDatabase is read once, at call time; if addNetwork throws, the pop below is skipped.
    networkState.addNetwork(network, saveToDatabase.value)
    navigator.pop()
}
