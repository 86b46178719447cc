/*
 * Saves an edited network entry: replaces it in the network state, marks the stored copy as
 * persisted, refreshes the desk when it was showing the old network, then leaves the edit screen.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.network.Network
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState

suspend fun saveNetworkEntry(
    updated: Network,
    screen: NetworkEditScreen,
    fileState: FileState,
    networkState: NetworkState,
    navigator: AppNavigator,
) {
    // Checked by identity before updateEntry, because the stored entry is replaced afterwards.
    val shouldUpdateDesk = fileState.deskType.value === screen.entry.network

    networkState.updateEntry(screen.entry, updated)
    networkState.entries.firstOrNull { it.id == screen.entry.id }?.let { persisted ->
        networkState.updatePersisted(persisted, true)
    }

    if (shouldUpdateDesk) {
        fileState.updateDesk(FileProtocol.Network, updated)
    }

    navigator.pop()
}
