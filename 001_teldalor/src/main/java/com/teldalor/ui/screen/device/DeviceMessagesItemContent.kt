/*
 * Renders one cell of a lazy grid of device conversations. The grid index selects a peer device
 * id, which is joined with that peer's conversation summary, its known socket device name and its
 * message endpoints. Clicking the cell pushes that peer's message screen.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.teldalor.service.message.DeviceConversationSummary
import com.teldalor.service.message.DeviceMessageEndpointIdentity
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.state.main.DeviceState

private class DeviceMessagesItemContent(
    private val items: List<Any?>,
    private val summaries: Map<String, DeviceConversationSummary>,
    private val deviceState: DeviceState,
    private val navigator: AppNavigator,
    private val endpointsDelegate: State<List<DeviceMessageEndpointIdentity>>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Items must be String peer ids; any other element makes this cast throw.
        val peerDeviceId = items[index] as String
        // Reading the State value during composition makes this cell recompose when the endpoint
        // list changes. Sorting by transport name keeps the order stable between recompositions.
        val peerEndpoints = endpointsDelegate.value
            .filter { it.peerDeviceId == peerDeviceId }
            .sortedBy { it.transport.name }
        val summary = summaries[peerDeviceId]
        // If several socket devices share the id, the first one wins.
        val device = deviceState.socketDevices.firstOrNull { it.id == peerDeviceId }
        // Fall back to the device id when the device is unknown or has no usable name
        val displayName = device?.name?.takeIf { it.isNotBlank() } ?: peerDeviceId
        // A preferred endpoint is passed only when the peer has exactly one endpoint. With none,
        // or with two or more, singleOrNull gives null.
        DeviceMessageConversationItem(
            peerDeviceId = peerDeviceId,
            displayName = displayName,
            summary = summary,
            endpoints = peerEndpoints,
            onClick = {
                navigator.push(
                    DeviceMessageScreen(
                        peerDeviceId = peerDeviceId,
                        displayName = displayName,
                        preferredEndpoint = peerEndpoints.singleOrNull(),
                    ),
                )
            },
        )
    }
}
