/*
 * Saves an edited network entry by replacing screen.entry with updated in networkState. The desk
 * is refreshed only when the edited network is current, and the screen is popped after both
 * updates.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.file.FileProtocol
import com.teldalor.data.main.network.Network
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState

internal suspend fun saveNetworkEntry(networkState: NetworkState, screen: NetworkEditScreen, updated: Network, isCurrent: Boolean, fileState: FileState, navigator: AppNavigator) {
    networkState.updateEntry(screen.entry, updated)
    if (isCurrent) fileState.updateDesk(FileProtocol.Network, updated)
    navigator.pop()
}
