/*
 * Returns a callback that, when invoked, pushes an edit screen for the given entry onto the
 * navigator.
 */
package com.teldalor.ui.screen.network

import com.teldalor.data.main.network.NetworkEntry
import com.teldalor.ui.navigation.AppNavigator

internal fun OpenNetworkEdit(navigator: AppNavigator, entry: NetworkEntry): () -> Unit = {
    navigator.push(
        NetworkEditScreen(
            entry = entry
        )
    )
}
