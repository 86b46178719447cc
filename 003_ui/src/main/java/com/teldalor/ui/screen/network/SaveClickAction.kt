/*
 * Performs the save step for the network edit screen. It stores the updated Network, pops the
 * navigator on success, and clears the isSaving flag however the save ends.
 */
package com.teldalor.ui.screen.network

import androidx.compose.runtime.MutableState

import com.teldalor.data.main.network.Network
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.screen.network.form.StorageContentFormState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState

private class SaveClickAction(
    private val content: StorageContentFormState,
    private val updated: Network,
    private val navigator: AppNavigator,
    private val fileState: FileState,
    private val screen: NetworkEditScreen,
    private val networkState: NetworkState,
    private val isSaving: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // For a supported protocol, the form's save receives a PersistNetworkAction and
            // persistence goes through it. Otherwise, updated is passed directly to persist.
            if (content.supportedProtocol) {
                content.save(updated, PersistNetworkAction(fileState, screen, networkState))
            } else {
                persist(fileState, screen, networkState, updated)
            }
            // Runs only if saving did not throw. An exception skips navigation and still
            // propagates once finally has run.
            navigator.pop()
        } finally {
            // The saving flag is cleared on success and on failure alike
            isSaving.value = false
        }
    }
}
