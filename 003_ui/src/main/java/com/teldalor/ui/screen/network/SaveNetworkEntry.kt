/*
 * Adds a selected network to the network state, then navigates back and always clears the saving
 * flag.
 */
package com.teldalor.ui.screen.network

import androidx.compose.runtime.MutableState

import com.teldalor.data.main.network.Network
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.screen.network.form.StorageContentFormState
import com.teldalor.ui.state.main.NetworkState

private suspend fun saveNetworkEntry(
    content: StorageContentFormState,
    selected: Network,
    networkState: NetworkState,
    navigator: AppNavigator,
    isSaving: MutableState<Boolean>
) {
    try {
        // For supported protocols, the form's save hands the resulting network to addNetwork;
        // otherwise the selection is added directly.
        if (content.supportedProtocol) {
            content.save(selected) { networkState.addNetwork(it, true) }
        } else {
            networkState.addNetwork(selected, true)
        }
        // Navigation back happens only when adding did not throw.
        navigator.pop()
    } finally {
        // The saving flag is cleared whether or not saving succeeded.
        isSaving.value = false
    }
}
