/*
 * Builds the conversation list from two DeviceState sources. Summaries of stored conversations are
 * rebuilt only when deviceMessageRevision changes, and live message endpoints are read on every
 * recomposition. Their peer ids are merged without duplicates, peers with stored messages first.
 * Each peer becomes a row that pushes DeviceMessageScreen with the resolved name and that peer's
 * first endpoint by transport name.
 */
package com.teldalor.ui.screen.device

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.teldalor.service.message.DeviceConversationSummary
import com.teldalor.service.message.DeviceMessageEndpointIdentity
import com.teldalor.ui.components.grid.GridList
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.main.DeviceState
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * The conversations, one per peer device: those with stored messages and the connected peers.
 * A row opens the conversation.
 */
class DeviceMessagesScreen : AppScreenRoute {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val deviceState = koinInject<DeviceState>()
        val revision by deviceState.deviceMessageRevision.collectAsState()
        // Keyed on revision, so it is rebuilt only when messages change; associateBy keeps the
        // last summary if two share a peer id.
        val summaries = remember(revision) { deviceState.deviceConversationSummaries().associateBy { it.peerDeviceId } }
        // Not remembered, so it is read afresh each time this composable recomposes.
        val endpoints = deviceState.deviceMessageEndpoints()
        // Example: summaries for a and b plus endpoints for b and c give a, b, c. A connected peer
        // with no stored messages still gets a row.
        val peerIds = (summaries.keys + endpoints.map { it.peerDeviceId }).distinct()
        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.ui_device_messages) },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = AppStrings.cd_back)
                        }
                    },
                )
            },
        ) { padding ->
            GridList(
                modifier = Modifier.fillMaxSize().padding(padding),
                isEmpty = peerIds.isEmpty(),
                emptyMessage = AppStrings.ui_no_conversations,
            ) {
                // The peer id is the item key; distinct above keeps the keys unique.
                items(peerIds, key = { it }) { peerDeviceId ->
                    val peerEndpoints = endpoints.filter { it.peerDeviceId == peerDeviceId }.sortedBy { it.transport.name }
                    // Falls back to the device id when the device is unknown or has no usable name.
                    val displayName = (deviceState.devices.firstOrNull { it.id == peerDeviceId }?.name
                        ?: deviceState.remoteDeviceConnections[peerDeviceId]?.name)?.takeIf { it.isNotBlank() } ?: peerDeviceId
                    // summary is null for a peer with no stored messages, and the row then shows
                    // the peer id. sortedBy is stable, so peers with equal transport names keep
                    // the order deviceMessageEndpoints gave. The endpoint passed is null when the
                    // peer has none.
                    DeviceMessageConversationItem(
                        peerDeviceId = peerDeviceId,
                        displayName = displayName,
                        summary = summaries[peerDeviceId],
                        endpoints = peerEndpoints,
                        onClick = {
                            navigator.push(DeviceMessageScreen(peerDeviceId, displayName, peerEndpoints.firstOrNull()))
                        },
                    )
                }
            }
        }
    }
}

/** One conversation row: the peer's name, its newest message and its transports. */
@Composable
fun DeviceMessageConversationItem(
    peerDeviceId: String,
    displayName: String,
    summary: DeviceConversationSummary?,
    endpoints: List<DeviceMessageEndpointIdentity>,
    onClick: () -> Unit,
) {
    // The trailing text joins transport names with joinToString's default ", " separator and is
    // empty for a peer with no endpoints. The supporting text is cut to one line.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = { Text(displayName) },
        supportingContent = { Text(summary?.lastBody ?: peerDeviceId, maxLines = 1) },
        trailingContent = { Text(endpoints.joinToString { it.transport.name }) },
    )
}
