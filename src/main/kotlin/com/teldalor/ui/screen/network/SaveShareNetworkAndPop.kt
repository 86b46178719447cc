/*
 * Adds a share network to the shared network state, then pops the current screen.
 */
package com.teldalor.ui.screen.network

import androidx.compose.runtime.MutableState

import com.teldalor.data.main.network.Network
import com.teldalor.data.main.network.NetworkShare
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.NetworkState

internal suspend fun saveShareNetworkAndPop(
    networkState: NetworkState,
    shareNetwork: NetworkShare,
    navigator: AppNavigator,
    saveToDatabase: MutableState<Boolean>
) {
    // The share must also be a Network, or this cast throws ClassCastException before anything is
    // saved.
    val networkNew = shareNetwork as Network
    // If addNetwork throws, the pop below is skipped and the screen stays open.
    networkState.addNetwork(networkNew, saveToDatabase.value)
    navigator.pop()
}
