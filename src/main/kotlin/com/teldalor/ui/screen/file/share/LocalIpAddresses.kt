/*
 * Sets a produceState value to the list getAllIPAddresses returns for IPV4_UP, running the lookup
 * on Dispatchers.Default instead of the composition's thread.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.ProduceStateScope

import com.teldalor.service.http.server.SocketClientIPEnum
import com.teldalor.service.http.server.getAllIPAddresses

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<List<String>>.loadLocalIpAddresses() {
    value = withContext(Dispatchers.Default) {
        getAllIPAddresses(SocketClientIPEnum.IPV4_UP)
    }
}
