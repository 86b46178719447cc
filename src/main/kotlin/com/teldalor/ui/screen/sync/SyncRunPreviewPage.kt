/*
 * Renders the confirmation screen for a planned sync run. It has a summary pane with warnings,
 * per-action counts, conflicts, participants and the confirm, reject and cancel buttons, and a
 * paged list of the planned items. SyncRunPreviewPage picks one or two panes from the window size
 * class. In a compact window a local flag switches between the panes, and picking a group in the
 * summary both reports the filter to the caller and switches to the item list. Filtering, paging
 * and refreshing are all left to the caller's callbacks. The page itself keeps only the pane flag
 * and the empty-scope acknowledgement, and both reset whenever the preview token changes.
 */
package com.teldalor.ui.screen.sync

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.teldalor.extensions.formatFileSize
import com.teldalor.ui.components.pagestate.PageAppendState
import com.teldalor.ui.components.pagestate.PageStateLayout
import com.teldalor.ui.components.pagestate.PageViewState
import com.teldalor.ui.components.pagestate.LoadMoreOnNearEnd
import com.teldalor.ui.components.pagestate.pageAppendFooter
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.state.main.SyncMode
import com.teldalor.ui.state.main.SyncPreviewAction
import com.teldalor.ui.state.main.SyncPreviewItem
import com.teldalor.ui.state.main.SyncRunPreview
import com.teldalor.utils.WindowSizeClass
import com.teldalor.utils.calculateWindowSizeClass
import strings.AppStrings

@Composable
fun SyncRunPreviewPage(
    preview: SyncRunPreview?,
    pageState: PageViewState,
    busy: Boolean,
    rows: List<SyncPreviewItem>,
    rowsState: PageViewState,
    appendState: PageAppendState,
    filter: SyncPreviewAction?,
    conflictsOnly: Boolean,
    actionError: String?,
    onFilter: (SyncPreviewAction?, Boolean) -> Unit,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onReject: () -> Unit,
    modifier: Modifier = Modifier,
    separatingPaneGap: Dp = 0.dp
) {
    // Keyed on the preview token, so a new preview always opens on the summary pane, while the
    // value still survives recreation through rememberSaveable; a null preview uses a null key.
    var showItems by rememberSaveable(preview?.token) { mutableStateOf(false) }
    // Acknowledgement of unexpectedly empty scopes. It gates the confirm button and resets with
    // each new token, so every new preview must be acknowledged again.
    var emptyConfirmed by rememberSaveable(preview?.token) { mutableStateOf(false) }
    // The back arrow cancels rather than just navigating. Refresh is disabled while busy and while
    // the page itself is in the Loading state, so a reload cannot be stacked on one already
    // running.
    AppScaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.sync_preview_title) },
                navigationIcon = { IconButton(onClick = onCancel, enabled = !busy) { Icon(Icons.AutoMirrored.Filled.ArrowBack, AppStrings.action_cancel) } },
                actions = { IconButton(onClick = onRefresh, enabled = !busy && pageState !is PageViewState.Loading) { Icon(Icons.Default.Refresh, AppStrings.action_refresh) } }
            )
        }
    ) { padding ->
        PageStateLayout(
            viewState = pageState,
            modifier = modifier.fillMaxSize().padding(padding),
            onRetry = onRefresh
        ) {
            // Even when pageState lets the content render, a missing preview renders an empty body
            // instead of the panes.
            if (preview == null) return@PageStateLayout
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The size class is computed from this box's constraints, so the layout follows
                // the space actually given below the top bar and padding, not the full screen.
                val windowSize = calculateWindowSizeClass(maxWidth, maxHeight)
                val summaryWidth = syncPreviewSummaryWidth(windowSize)
                // The filter callback is wrapped so that choosing a group also sets showItems. In
                // the two-pane layout the flag has no visible effect, because both panes are
                // always shown there.
                val overview: @Composable (Modifier) -> Unit = { paneModifier ->
                    PreviewOverview(
                        preview = preview,
                        busy = busy,
                        emptyConfirmed = emptyConfirmed,
                        error = actionError,
                        modifier = paneModifier,
                        onEmptyConfirmed = { emptyConfirmed = it },
                        onFilter = { action, conflicts ->
                            onFilter(action, conflicts)
                            showItems = true
                        },
                        onConfirm = onConfirm,
                        onCancel = onCancel,
                        onReject = onReject
                    )
                }
                // A back action is passed only in the compact layout (summaryWidth null). With a
                // null onBack, PreviewItems draws no back button, since the summary is already
                // beside it.
                val items: @Composable (Modifier) -> Unit = { paneModifier ->
                    PreviewItems(
                        preview = preview,
                        rows = rows,
                        state = rowsState,
                        appendState = appendState,
                        filter = filter,
                        conflictsOnly = conflictsOnly,
                        modifier = paneModifier,
                        onLoadMore = onLoadMore,
                        onRetry = onRefresh,
                        onBack = if (summaryWidth == null) ({ showItems = false }) else null
                    )
                }
                // Compact windows show one pane at a time; wider ones show both side by side.
                if (summaryWidth == null) {
                    // Only one pane is composed at a time here, so switching panes recomposes the
                    // chosen one from scratch.
                    if (showItems) items(Modifier.fillMaxSize()) else overview(Modifier.fillMaxSize())
                } else {
                    Row(modifier = Modifier.fillMaxSize()) {
                        overview(Modifier.width(summaryWidth).fillMaxHeight())
                        // A positive gap is drawn as empty space; a zero or negative gap falls
                        // back to a thin divider between the panes.
                        if (separatingPaneGap > 0.dp) Spacer(modifier = Modifier.width(separatingPaneGap)) else VerticalDivider()
                        // The summary has a fixed width from syncPreviewSummaryWidth, and the item
                        // list takes all the remaining width through its weight.
                        items(Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
        }
    }
}

/**
 * Builds the summary as a single lazy list. Its sections are the heading with notices, the "all"
 * row, one row per action group, an optional conflicts row, the participants and a final block of
 * actions. Every row that filters calls onFilter with an action or null and a conflicts flag.
 */
@Composable
private fun PreviewOverview(
    preview: SyncRunPreview,
    busy: Boolean,
    emptyConfirmed: Boolean,
    error: String?,
    modifier: Modifier,
    onEmptyConfirmed: (Boolean) -> Unit,
    onFilter: (SyncPreviewAction?, Boolean) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onReject: () -> Unit
) {
    LazyColumn(modifier = modifier.testTag("sync-preview-overview")) {
        item(key = "heading") {
            ListItem(
                headlineContent = { Text(preview.taskName.ifBlank { AppStrings.ui_unnamed_sync }) },
                supportingContent = { Text(syncModeLabel(preview.mode)) }
            )
            Text(AppStrings.sync_preview_keep_changed, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
            // Notices appear in a fixed order: first-run confirmation, empty scopes, missing
            // recycle bin, then cleanup, and each appears only when its condition holds.
            if (preview.requiresFirstConfirmation) PreviewNotice(AppStrings.sync_preview_first)
            if (preview.unexpectedlyEmptyScopes.isNotEmpty()) {
                PreviewNotice(AppStrings.sync_preview_empty_warning)
                // Each empty scope shows the participant's display name when the participants map
                // has one, otherwise the raw participant key, followed by the path.
                preview.unexpectedlyEmptyScopes.forEach { (participant, path) ->
                    Text("${preview.participants[participant] ?: participant}: $path", Modifier.padding(horizontal = 16.dp))
                }
                // The whole row is toggleable and the checkbox has a null onCheckedChange, so a
                // tap anywhere on the row flips the value once. Both are disabled while busy.
                ListItem(
                    headlineContent = { Text(AppStrings.sync_preview_empty_confirm) },
                    leadingContent = { Checkbox(checked = emptyConfirmed, onCheckedChange = null, enabled = !busy) },
                    modifier = Modifier.testTag("sync-preview-empty-confirm").toggleable(emptyConfirmed, !busy, role = Role.Checkbox, onValueChange = onEmptyConfirmed)
                )
            }
            // The missing-recycle warning applies only to Mirror and Bidirectional, the modes
            // checked here; Update and BackupThenClean never show it.
            if (!preview.recycleEnabled &&
                preview.mode in listOf(SyncMode.Mirror, SyncMode.Bidirectional)
            ) {
                PreviewNotice(AppStrings.sync_preview_no_recycle)
            }
            if (preview.mode == SyncMode.BackupThenClean) {
                PreviewNotice(AppStrings.sync_preview_cleanup_warning)
            }
            HorizontalDivider(Modifier.padding(top = 12.dp))
        }
        item(key = "all") {
            // Passing null bytes makes the row show only the total item count, without a size.
            PreviewGroupRow(AppStrings.sync_preview_all, preview.itemCount, null) {
                onFilter(null, false)
            }
        }
        // Rows follow the iteration order of the counts map. Each key is prefixed with "group:" so
        // it cannot clash with the fixed item keys or with the participant keys.
        itemsIndexed(preview.counts.entries.toList(), key = { _, item -> "group:${item.key}" }) { _, (action, count) ->
            PreviewGroupRow(previewActionLabel(action), count.count, count.bytes) {
                onFilter(action, false)
            }
        }
        // The conflicts row appears only when conflictCount is above zero. It filters with a null
        // action and the conflicts flag set, so it shows conflicting items of every action.
        if (preview.conflictCount > 0) {
            item(key = "conflicts") {
                ListItem(
                    headlineContent = { Text(AppStrings.sync_preview_conflicts) },
                    supportingContent = {
                        Text(
                            AppStrings.sync_preview_conflict_count.format(
                                preview.conflictCount.toString(),
                                preview.conflictItemCount.toString()
                            )
                        )
                    },
                    modifier = Modifier.clickable { onFilter(null, true) }
                )
            }
        }
        item(key = "participants-heading") {
            HorizontalDivider(Modifier)
            // A single notice is shown, and which one depends on whether the preview has a fixed
            // recommended target.
            PreviewNotice(
                if (preview.fixedRecommendedTarget) {
                    AppStrings.sync_fixed_recommended_target_hint
                } else {
                    AppStrings.sync_preview_fixed_targets
                }
            )
        }
        // Only the display names are shown; the map keys are used only to build stable item keys.
        itemsIndexed(preview.participants.entries.toList(), key = { _, participant -> "participant:${participant.key}" }) { _, (_, name) ->
            ListItem(headlineContent = { Text(name) })
        }
        item(key = "actions") {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(AppStrings.sync_preview_read_bytes.format(preview.comparisonReadBytes.formatFileSize()), style = MaterialTheme.typography.bodySmall)
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
                // Confirm requires not busy and, if any scopes came back unexpectedly empty, the
                // acknowledgement checkbox. For example, one empty scope with the box unticked
                // keeps the button disabled.
                Button(
                    onClick = onConfirm,
                    enabled = !busy && (preview.unexpectedlyEmptyScopes.isEmpty() || emptyConfirmed),
                    modifier = Modifier.fillMaxWidth().testTag("sync-preview-confirm")
                ) { Text(AppStrings.sync_preview_confirm) }
                // The reject button is offered only when the preview contains nothing but pending
                // deletions.
                if (preview.pendingDeletionsOnly) {
                    OutlinedButton(onReject, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(AppStrings.sync_next_reject) }
                }
                TextButton(onCancel, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(AppStrings.action_cancel) }
            }
        }
    }
}

@Composable
private fun PreviewNotice(message: String) {
    Text(message, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun PreviewGroupRow(
    label: String,
    count: Int,
    bytes: Long?,
    onClick: () -> Unit
) {
    // With null bytes the text is the bare count, such as "12". Otherwise the count and the
    // formatted size are filled into the sync_preview_count template.
    ListItem(
        headlineContent = { Text(label) },
        supportingContent = {
            Text(if (bytes == null) count.toString() else AppStrings.sync_preview_count.format(count.toString(), bytes.formatFileSize()))
        },
        modifier = Modifier.clickable(onClick = onClick)
    )
}

/**
 * Shows the filtered items under a title row. Loading, error and empty states come from
 * PageStateLayout, and more pages are requested as the list nears its end.
 */
@Composable
private fun PreviewItems(
    preview: SyncRunPreview,
    rows: List<SyncPreviewItem>,
    state: PageViewState,
    appendState: PageAppendState,
    filter: SyncPreviewAction?,
    conflictsOnly: Boolean,
    modifier: Modifier,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onBack: (() -> Unit)?
) {
    val listState = rememberLazyListState()
    // Any change of preview, action filter or conflicts flag jumps back to the first row, so a new
    // filter never opens partway down the previous list.
    LaunchedEffect(preview.token, filter, conflictsOnly) { listState.scrollToItem(0) }
    // The enable flag passed in is true only while appendState is PageAppendState.Idle.
    LoadMoreOnNearEnd(listState, appendState is PageAppendState.Idle, onLoadMore)
    Column(modifier.testTag("sync-preview-items")) {
        ListItem(
            headlineContent = {
                Text(
                    when {
                        // The conflicts flag takes precedence over the action filter when choosing
                        // the title, matching filteredCount's order.
                        conflictsOnly -> AppStrings.sync_preview_conflicts
                        filter != null -> previewActionLabel(filter)
                        else -> AppStrings.sync_preview_all
                    }
                )
            },
            leadingContent = onBack?.let { back ->
                {
                    IconButton(onClick = back) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, AppStrings.action_back)
                    }
                }
            }
        )
        HorizontalDivider()
        // The weight lets the state layout and the list fill the height left below the title and
        // divider.
        PageStateLayout(state, Modifier.weight(1f), onRetry = onRetry) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().testTag("sync-preview-row-list")
            ) {
                // Keys are built from the token, the filter, the conflicts flag and the index, so
                // they stay unique inside one list and change completely when any of those
                // changes. Rows are matched by position, not by path.
                itemsIndexed(rows, key = { index, _ -> "${preview.token}:$filter:$conflictsOnly:$index" }) { _, row ->
                    ListItem(
                        headlineContent = { Text(row.relativePath) },
                        supportingContent = { Text(previewActionLabel(row.action)) }
                    )
                }
                // The footer after the rows shows the append state and is also given onLoadMore.
                pageAppendFooter(appendState, onLoadMore)
            }
        }
    }
}

/**
 * A null width means one pane at a time; every other class returns a fixed summary width that
 * grows with the class, from 260 dp up to 400 dp.
 */
fun syncPreviewSummaryWidth(width: WindowSizeClass): Dp? = when (width) {
    WindowSizeClass.Compact -> null
    WindowSizeClass.Medium -> 260.dp
    WindowSizeClass.Expanded -> 320.dp
    WindowSizeClass.Large -> 360.dp
    WindowSizeClass.ExtraLarge -> 400.dp
}

/**
 * Maps each sync mode to its display label; the when covers every SyncMode constant listed here.
 */
fun syncModeLabel(mode: SyncMode): String = when (mode) {
    SyncMode.Update -> AppStrings.sync_mode_update
    SyncMode.Mirror -> AppStrings.sync_mode_mirror
    SyncMode.BackupThenClean -> AppStrings.sync_mode_backup_clean
    SyncMode.Bidirectional -> AppStrings.sync_mode_bidirectional
}

/**
 * Gives each planned action its label, used both for the group rows and as each item row's
 * supporting text.
 */
private fun previewActionLabel(action: SyncPreviewAction): String = when (action) {
    SyncPreviewAction.CreateDirectory -> AppStrings.sync_preview_create_directory
    SyncPreviewAction.Copy -> AppStrings.sync_preview_copy
    SyncPreviewAction.ConflictCopy -> AppStrings.sync_preview_conflict_copy
    SyncPreviewAction.Overwrite -> AppStrings.sync_preview_overwrite
    SyncPreviewAction.Delete -> AppStrings.sync_preview_delete
    SyncPreviewAction.Recycle -> AppStrings.sync_preview_recycle
    SyncPreviewAction.CleanEmptyDirectory -> AppStrings.sync_preview_empty_directory
    SyncPreviewAction.CleanSource -> AppStrings.sync_preview_clean_source
    SyncPreviewAction.Unchanged -> AppStrings.sync_preview_unchanged
    SyncPreviewAction.Skipped -> AppStrings.sync_preview_skipped
    SyncPreviewAction.HandledWithParent -> AppStrings.sync_preview_parent
}

/**
 * Uses the same precedence as the item title. The conflicts flag returns conflictItemCount, an
 * action returns its group count, or 0 if counts has no entry for it, and no filter returns
 * itemCount. For example, Delete with no entry in counts gives 0.
 */
fun SyncRunPreview.filteredCount(action: SyncPreviewAction?, conflictsOnly: Boolean): Int = when {
    conflictsOnly -> conflictItemCount
    action != null -> counts[action]?.count ?: 0
    else -> itemCount
}
