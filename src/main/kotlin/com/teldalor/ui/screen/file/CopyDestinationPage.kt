/*
 * Renders the copy-destination screen: a staggered grid of destination endpoints, a copy action,
 * and a bottom sheet listing the source files. Every piece of data comes in through parameters and
 * every user action goes out through callbacks; the only state held here is whether the source
 * sheet is open and the grid's scroll position. That scroll position starts from the saved
 * controls and is reported back through onScroll. A destination counts as pending only while no
 * accepted destination shares its location, and copying is allowed only for pending destinations.
 * Once any destination is accepted, the source list is locked against edits.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.contentColorFor
import androidx.compose.material3.rememberModalBottomSheetState
import com.teldalor.extensions.formatFileSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileProtocol
import com.teldalor.ui.components.grid.gridListFabPadding
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.state.file.CopyDestination
import com.teldalor.ui.state.file.CopyDestinationControls
import com.teldalor.ui.state.file.CopyDestinationLoad
import com.teldalor.ui.state.file.CopyEndpointIdentity
import com.teldalor.ui.state.file.CopyFileSnapshot
import kotlinx.coroutines.flow.distinctUntilChanged
import strings.AppStrings

/**
 * The caller owns all list and flag state and rebuilds this page when it changes. The snackbar
 * host state defaults to one remembered here, so a caller must pass its own instance to show
 * messages in it.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun CopyDestinationPage(
    controls: CopyDestinationControls,
    loads: List<CopyDestinationLoad>,
    selected: List<CopyDestination>,
    candidates: List<CopyDestination>,
    sources: List<CopyFileSnapshot>,
    busy: Boolean,
    accepted: List<CopyDestination>,
    message: String?,
    snackbar: SnackbarHostState = remember { SnackbarHostState() },
    onBack: () -> Unit,
    onScroll: (Int, Int) -> Unit,
    onToggle: (CopyDestination) -> Unit,
    onToggleResource: (List<CopyDestination>) -> Unit,
    onRemove: (CopyDestination) -> Unit,
    onBrowse: (CopyDestination) -> Unit,
    onRetry: (CopyEndpointIdentity) -> Unit,
    onSubmit: () -> Unit,
    onAddSources: () -> Unit,
    onRemoveSource: (CopyFileSnapshot) -> Unit
) {
    // Selected destinations that have not been accepted yet
    val selectedKeys = selected.filterNot { target ->
        accepted.any { accepted -> accepted.directory.sameLocation(target.directory) }
    }
    // Copy is allowed only when all four conditions hold: not busy, at least one source, at least
    // one pending destination, and no pending destination with an unavailableReason. For example,
    // two pending destinations where one has a reason set leaves canSubmit false.
    val canSubmit = !busy && sources.isNotEmpty() && selectedKeys.isNotEmpty() && selectedKeys.none {
        it.unavailableReason != null
    }
    // Drops Share endpoints and keeps the first load for each endpoint. sortedBy is stable, so
    // loads with the same protocol keep their incoming order, and protocols are ordered by their
    // enum ordinal.
    val resources = loads
        .filter { it.endpoint.endpoint.protocol != FileProtocol.Share }
        .distinctBy { it.endpoint }
        .sortedBy { it.endpoint.endpoint.protocol.ordinal }
    // The grid starts at the saved item index and pixel offset, so returning to this page restores
    // the earlier scroll position.
    val gridState = rememberLazyStaggeredGridState(
        controls.firstVisibleItemIndex,
        controls.firstVisibleItemOffset
    )
    // Each card is keyed by endpoint. Endpoints from loads come first, followed by candidate
    // endpoints that no load covers, so a candidate without a load still gets a card. Share
    // endpoints are excluded here too, and distinct() removes repeats that appear in both lists.
    val resourceEndpoints = (resources.map { it.endpoint } + candidates.map { it.directory.endpoint })
        .filter { it.endpoint.protocol != FileProtocol.Share }
        .distinct()
    // Whether the source sheet is open. It lives in remember only, so it resets to closed whenever
    // this composable leaves the composition.
    var showingSources by remember { mutableStateOf(false) }
    // snapshotFlow emits the current index and offset pair right away and then on every change, so
    // onScroll also receives the restored position once. distinctUntilChanged suppresses repeated
    // equal pairs. Keying the effect on gridState restarts collection only if a new state object
    // is created.
    LaunchedEffect(gridState) {
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (index, offset) -> onScroll(index, offset) }
    }
    AppScaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = {
                    BadgedBox(
                        badge = {
                            if (!showingSources) Badge {
                                // The count is capped for display, so 100 sources show as "99+"
                                // and 99 show as "99". The badge is hidden while the sheet is
                                // open.
                                Text(if (sources.size > 99) "99+" else sources.size.toString())
                            }
                        }
                    ) {
                        // The same button both opens and closes the sheet, and its icon switches
                        // to Close while the sheet is open.
                        IconButton(
                            onClick = { showingSources = !showingSources },
                            modifier = Modifier.testTag("copy-view-sources")) {
                            Icon(
                                if (showingSources) Icons.Default.Close else Icons.Default.Description,
                                AppStrings.copy_destination_view_sources
                            )
                        }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (selected.isNotEmpty()) {
                // The button appears whenever anything is selected and its label counts all
                // selected destinations, accepted ones included. It is never actually disabled: a
                // click does nothing unless canSubmit holds. While busy, its icon becomes a small
                // progress indicator.
                ExtendedFloatingActionButton(
                    text = { Text("${AppStrings.ui_copy} (${selected.size})") },
                    icon = {
                        if (busy) CircularProgressIndicator(
                            Modifier.size(24.dp),
                            strokeWidth = 2.dp
                        )
                        else Icon(Icons.Default.ContentCopy, null)
                    },
                    onClick = { if (canSubmit) onSubmit() },
                    modifier = Modifier
                        .testTag("copy-submit")
                        .semantics {
                            // Screen readers hear the copy label together with the selected count.
                            // When canSubmit is false, the node is marked disabled so assistive
                            // tools report the button as inactive, and the container and content
                            // colors use reduced alpha to look disabled.
                            contentDescription =
                                "${AppStrings.ui_copy}, ${
                                    AppStrings.copy_destination_selected.format(
                                        selected.size.toString()
                                    )
                                }"
                            if (!canSubmit) disabled()
                        },
                    containerColor = if (canSubmit) FloatingActionButtonDefaults.containerColor else MaterialTheme.colorScheme.onSurface.copy(
                        alpha = .12f
                    ),
                    contentColor = if (canSubmit) contentColorFor(FloatingActionButtonDefaults.containerColor) else MaterialTheme.colorScheme.onSurface.copy(
                        alpha = .38f
                    )
                )
            }
        }
    ) { padding ->
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Adaptive(320.dp),
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("copy-target-list"),
            state = gridState,
            contentPadding = PaddingValues(
                start = 8.dp,
                end = 8.dp,
                bottom = gridListFabPadding
            ),
            verticalItemSpacing = 8.dp,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each endpoint card gets a stable key built from its connectionBinding, so item state
            // and scroll anchoring follow the endpoint across recompositions. The whole lists and
            // every callback are handed to ResourceItem, which works out each card's own entries.
            items(resourceEndpoints, key = { "resource:${it.connectionBinding}" }) { endpoint ->
                ResourceItem(
                    endpoint, resources, candidates, selected, accepted, busy, onRetry, onBrowse, onToggleResource, onRemove, onToggle)
            }
            // When there are no endpoints, a full-width item with key "empty" is added and draws
            // nothing.
            if (resourceEndpoints.isEmpty()) item(key = "empty", span = StaggeredGridItemSpan.FullLine) {}
            // A non-null message is shown in error color as a full-width row after the endpoint
            // cards. The same message is also shown inside the source sheet.
            message?.let {
                item(key = "admission-error", span = StaggeredGridItemSpan.FullLine) {
                    Text(
                    it,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
                }
            }
        }
    }
    // The sheet is composed only while showingSources is true. Dismissing it by swipe or scrim and
    // tapping its close button both clear the flag.
    if (showingSources) {
        // skipPartiallyExpanded makes the sheet open fully expanded, with no half-height step.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { showingSources = false }, sheetState = sheetState) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .testTag("copy-source-sheet")) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 24.dp, end = 16.dp, bottom = 16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            AppStrings.copy_destination_source_files,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Text(
                            AppStrings.copy_destination_sources.format(sources.size.toString()),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // Sources can be added only when not busy and while no destination has been
                    // accepted. This matches the rule that hides the per-file remove buttons.
                    IconButton(
                        onClick = onAddSources,
                        modifier = Modifier.testTag("copy-add-sources"),
                        enabled = !busy && accepted.isEmpty()) {
                        Icon(Icons.Default.Add, AppStrings.session_add_sources)
                    }
                    IconButton(
                        onClick = { showingSources = false },
                        modifier = Modifier.testTag("copy-close-sources")) {
                        Icon(
                            Icons.Default.Close,
                            AppStrings.copy_destination_close_sources)
                    }
                }
                HorizontalDivider()
                LazyColumn(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .testTag("copy-source-list"),
                    contentPadding = PaddingValues(bottom = 24.dp)) {
                    // The rows below are independent: the empty notice, the locked notice and the
                    // error can appear together, and all of them come before the file rows.
                    if (sources.isEmpty()) item {
                        Text(
                            AppStrings.copy_destination_empty_sources,
                            Modifier.padding(24.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Shown once any destination has been accepted, which is the same condition
                    // that disables adding sources and removes the per-file remove buttons.
                    if (accepted.isNotEmpty()) item {
                        Text(
                            AppStrings.copy_destination_sources_locked,
                            Modifier.padding(24.dp),
                            color = MaterialTheme.colorScheme.secondary)
                    }
                    message?.let {
                        item {
                            Text(
                                it,
                                Modifier
                                    .padding(horizontal = 24.dp, vertical = 12.dp)
                                    .testTag("copy-source-error"),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    // Rows have no key, so they are tracked by position. Each row shows the
                    // display name and the formatted size. The remove button exists only while
                    // nothing is accepted, and it is disabled while busy.
                    items(sources) { file ->
                        ListItem(
                            leadingContent = {
                                Icon(
                                    Icons.Default.Description,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            },
                            headlineContent = { Text(file.metadata.displayName) },
                            supportingContent = { Text(file.sizeBytes.formatFileSize()) },
                            trailingContent = {
                                if (accepted.isEmpty()) IconButton(
                                    { onRemoveSource(file) },
                                    enabled = !busy,
                                    modifier = Modifier.testTag("copy-remove-source")) {
                                    Icon(
                                        Icons.Default.Close,
                                        AppStrings.copy_destination_remove_source)
                                }
                            })
                    }
                }
            }
        }
    }
}

/**
 * Maps each protocol to its destination icon. Because the when is used as an expression with no
 * else branch, every FileProtocol case must be listed for it to compile.
 */
private fun FileProtocol.copyDestinationIcon(): ImageVector = when (this) {
    FileProtocol.Local -> Icons.Default.Computer
    FileProtocol.Device -> Icons.Default.Smartphone
    FileProtocol.Network -> Icons.Default.Cloud
    FileProtocol.Share -> Icons.Default.FolderOpen
}
