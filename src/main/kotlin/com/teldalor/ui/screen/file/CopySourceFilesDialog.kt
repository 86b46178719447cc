/*
 * Shows a full-size file picker for choosing source files from one of several endpoints, then
 * passes the chosen endpoint and files to onConfirm. Candidate endpoints come from the initial
 * sources and the destination loads, and only those for which the request's discovery resolves a
 * desk are kept. The selected endpoint determines the desk, the starting folder, the starting path
 * and the file selection. The file selection is discarded whenever the endpoint changes. The title
 * row holds an endpoint dropdown, and the body hosts a selector region that is rebuilt for each
 * endpoint.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.components.dialog.FullSizeFileSelectorDialog
import com.teldalor.ui.components.file.FileSelectorEntryRegion
import com.teldalor.ui.components.model.FileSelectionUiState
import com.teldalor.ui.state.file.CopyDestinationLoad
import com.teldalor.ui.state.file.CopyDestinationRequest
import com.teldalor.ui.state.file.CopyEndpointIdentity
import com.teldalor.ui.state.file.CopyFileSnapshot
import strings.AppStrings

@Composable
fun CopySourceFilesDialog(
    request: CopyDestinationRequest,
    initialSources: List<CopyFileSnapshot>,
    loads: List<CopyDestinationLoad>,
    onDismiss: () -> Unit,
    onConfirm: (CopyEndpointIdentity, List<FileSimpleInfo>) -> Unit
) {
    // Source endpoints come before load endpoints, so the default below prefers an endpoint taken
    // from a source. Duplicates are dropped before filtering, and the list is empty when no
    // endpoint resolves to a desk.
    val endpoints = (initialSources.map { it.endpoint } + loads.map { it.endpoint }).distinct().filter {
        request.discovery.destinationDesk(it) != null
    }
    // Null when endpoints is empty, which leaves desk null, so the body shows the unavailable
    // message and confirm stays disabled.
    var selectedEndpoint by remember { mutableStateOf(endpoints.firstOrNull()) }
    var selectorOpen by remember { mutableStateOf(false) }
    val activeEndpoint = selectedEndpoint
    // Keyed on the endpoint, so switching endpoints starts with an empty selection and files from
    // the previous endpoint can never be confirmed.
    var selectedFiles by remember(activeEndpoint) { mutableStateOf(emptyList<FileSimpleInfo>()) }
    val desk = activeEndpoint?.let { request.discovery.destinationDesk(it) }
    // Null when the selected endpoint came only from the loads; then the start location falls back
    // to that endpoint's first destination directory.
    val snapshot = initialSources.firstOrNull { it.endpoint == selectedEndpoint }
    // Prefer the source's own directory, otherwise the first known destination directory of that endpoint
    val currentFolder = snapshot?.takeIf { it.isDirectory }?.file
        ?: loads.firstOrNull { it.endpoint == selectedEndpoint }?.destinations?.firstOrNull()?.directory?.file
    val separator = selectedEndpoint?.pathSeparator ?: "/"
    // For network endpoints the start path is currentFolder's path. For other endpoints, a
    // directory source uses its own path and a file source uses its parent. For example,
    // "/a/b/c.txt" with "/" gives "/a/b", while "c.txt", which has no separator, gives the
    // separator itself. If none of these apply, the path is empty.
    val initialPath = when {
        snapshot?.endpoint?.endpoint?.protocol == FileProtocol.Network ->
            currentFolder?.path ?: ""
        else -> snapshot?.file?.let {
            if (it.isDirectory) it.path else it.path.substringBeforeLast(separator, separator)
        } ?: currentFolder?.path ?: ""
    }
    FullSizeFileSelectorDialog(
        onDismiss = onDismiss,
        title = {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = AppStrings.copy_destination_add_sources,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall
                )
                Box(contentAlignment = Alignment.TopStart) {
                    // Enabled only when there are at least two endpoints, because otherwise there
                    // is nothing to switch to.
                    TextButton(
                        modifier = Modifier
                            .widthIn(max = 160.dp)
                            .testTag("copy-source-endpoint"),
                        onClick = { selectorOpen = true },
                        enabled = endpoints.size > 1
                    ) {
                        Text(
                            text = desk?.name ?: AppStrings.ui_source_endpoint_unavailable,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Picking an item changes selectedEndpoint, which resets selectedFiles through
                    // its remember key and rebuilds the selector region.
                    DropdownMenu(selectorOpen, { selectorOpen = false }) {
                        endpoints.forEach { endpoint ->
                            DropdownMenuItem(
                                text = { Text(request.discovery.destinationDesk(endpoint)?.name.orEmpty()) },
                                onClick = {
                                    selectedEndpoint = endpoint
                                    selectorOpen = false
                                }
                            )
                        }
                    }
                }
            }
        },
        actions = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_cancel) } },
        confirm = {
            TextButton(
                modifier = Modifier.testTag("copy-confirm-sources"),
                onClick = { selectedEndpoint?.let { onConfirm(it, selectedFiles.toList()) } },
                enabled = desk != null && selectedFiles.isNotEmpty()
            ) {
                Text(AppStrings.ui_confirm_directory_selection)
            }
        }
    ) {
        val activeDesk = desk
        if (activeDesk == null) {
            // Shown when no endpoint is selected or its desk does not resolve; the confirm button
            // is disabled in the same condition.
            Text(AppStrings.ui_source_endpoint_unavailable, Modifier.padding(24.dp))
        } else {
            // Keying on the endpoint recreates the region, so its internal navigation state
            // restarts from the new initialPath and currentFolder rather than keeping the previous
            // endpoint's location.
            key(selectedEndpoint) {
                FileSelectorEntryRegion(
                    deskType = activeDesk,
                    defaultPath = initialPath,
                    selected = FileSelectionUiState(selectedFiles),
                    onSelectedChange = { selectedFiles = it.toList() },
                    initialDirectory = currentFolder
                )
            }
        }
    }
}
