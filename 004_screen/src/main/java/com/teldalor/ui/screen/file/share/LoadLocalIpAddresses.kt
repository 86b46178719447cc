/*
 * Publishes readLocalIpAddresses' result as produced state, computing it on Dispatchers.Default
 * instead of the caller's dispatcher.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ProduceStateScope<List<String>>.loadLocalIpAddresses() {
    value = withContext(Dispatchers.Default) { readLocalIpAddresses() }
}
