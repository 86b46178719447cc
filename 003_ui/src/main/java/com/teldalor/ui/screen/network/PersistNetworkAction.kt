/*
 * Binds fileState, screen and networkState to the top-level persist helper, producing a suspending
 * (Network) -> Unit callback, so a caller such as StorageContentFormState.save has to supply only
 * the Network.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.main.network.Network
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState

internal class PersistNetworkAction(
    private val fileState: FileState,
    private val screen: NetworkEditScreen,
    private val networkState: NetworkState,
) : suspend (Network) -> Unit {
    override suspend fun invoke(network: Network) {
        persist(fileState, screen, networkState, network)
    }
}
