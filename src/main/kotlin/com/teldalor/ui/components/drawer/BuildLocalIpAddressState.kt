/*
 * Builds the drawer's local-address state, always marked available; each address lookup runs
 * inside runCatching, so a failing lookup yields an empty list instead of throwing.
 */
package com.teldalor.ui.components.drawer

import com.teldalor.service.http.server.SocketClientIPEnum
import com.teldalor.service.http.server.getAllIPAddresses
import com.teldalor.ui.components.model.StringListUiState

internal fun buildLocalIpAddressState(): LocalIpAddressState = LocalIpAddressState(
    isAvailable = true,
    ipAddresses = runCatching {
        getAllIPAddresses(SocketClientIPEnum.ALL)
    }.getOrDefault(emptyList()),
    addressInputSuggestions = StringListUiState(
        runCatching {
            // Suggestions come from a separate IPV4_UP lookup, not from the ALL list above.
            appDrawerDeviceAddressInputPrefixes(getAllIPAddresses(SocketClientIPEnum.IPV4_UP))
        }.getOrDefault(emptyList(),
        )
    )
)
