/*
 * Wraps NetworkManageScreen.disconnectEntry as a callback, binding the entry and both states so a
 * caller can invoke it without arguments.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.NetworkState

internal class DisconnectEntryAction(
    private val entry: NetworkEntry,
    private val networkState: NetworkState,
    private val fileState: FileState,
) : () -> Unit {
    override fun invoke() {
        NetworkManageScreen.disconnectEntry(networkState, fileState, entry)
    }
}
