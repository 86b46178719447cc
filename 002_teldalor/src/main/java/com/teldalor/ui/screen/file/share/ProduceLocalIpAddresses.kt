/*
 * Sets the produce-state value from loadLocalIpAddresses, run on the Default dispatcher to keep
 * that work off the calling thread.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ProduceStateScope<List<String>>.produceLocalIpAddresses() {
    value = withContext(Dispatchers.Default) { loadLocalIpAddresses() }
}
