/*
 * Draws one selectable row for each endpoint in a lazy list. The row shows the endpoint host next
 * to a radio button. An endpoint counts as selected when its selectionKey matches the key passed
 * in. Tapping the row hands the endpoint to onSelect, which decides what happens next.
 */
package com.teldalor.ui.screen.mcp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.teldalor.service.mcp.http.McpAdvertisedEndpoint

/**
 * Holds a list snapshot, so the list must not shrink while the lazy list still asks for old
 * indexes.
 */
internal class EndpointItemContent(
    private val items: List<McpAdvertisedEndpoint>,
    private val selectedEndpointKey: String?,
    private val onSelect: (McpAdvertisedEndpoint) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if index is outside items, so the caller's item count must equal items.size.
        val endpoint = items[index]
        val isSelected = selectionKey(endpoint) == selectedEndpointKey
        ListItem(
            modifier = Modifier
                .selectable(
                    selected = isSelected,
                    onClick = { onSelect(endpoint) },
                    role = Role.RadioButton
                ),
            headlineContent = {
                Text(
                    text = endpoint.host,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            leadingContent = {
                RadioButton(
                    selected = isSelected,
                    onClick = null
                )
            }
        )
    }
}
