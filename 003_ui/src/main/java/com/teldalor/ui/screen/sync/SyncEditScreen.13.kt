/*
 * Renders a navigation destination with a form for creating or editing one sync. The view model's
 * uiState supplies the name, folders, mode flags and the first values of every other field. Those
 * other fields are copied into local Compose state, edited there, and merged back into a copy of
 * uiState only when Save is pressed. Folder picking goes one way round: a selector asks the view
 * model, the view model emits a request event, the event collector opens a document-tree launcher,
 * and failures come back as events or callbacks that set an error line. Ignore-file names use a
 * draft selection that a dialog edits and that is committed only on confirm.
 */
package com.teldalor.ui.screen.sync

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.teldalor.ui.navigation.AppScreenRoute

/**
 * The three ids are passed unchanged to the view model factory; the screen reads create or edit
 * mode only from uiState.isCreateMode, never from these ids directly.
 */
@AppShellNavDestination
class SyncEditScreen(
    val requestedSyncId: String?,
    val createForSourceId: String?,
    val createForTargetId: String?,
) : AppScreenRoute {
    /**
     * Leaves all three ids null.
     */
    constructor() : this(requestedSyncId = null, createForSourceId = null, createForTargetId = null)
    /**
     * Sets only the sync id; both endpoint ids stay null.
     */
    constructor(syncId: String?) : this(requestedSyncId = syncId, createForSourceId = null, createForTargetId = null)

    @Composable
    override fun Content(
        appViewModel: AppViewModel,
        appState: AppState,
        navigationHost: NavigationHost,
    ) {
        val context = LocalContext.current
        val snackbarStrings = LocalAppStrings.current
        // The factory receives the route's three ids in the same order the primary constructor
        // declares them.
        val viewModel: SyncEditViewModel = koinActiveViewModel(
            creationCallback = { factory: SyncEditViewModelFactory ->
                factory.create(requestedSyncId, createForSourceId, createForTargetId)
            }
        )
        // Each new uiState emission recomposes the screen, but collection runs only while the
        // lifecycle is at least started.
        val uiState by viewModel.uiState.collectAsStateWithLifecycle()

        // Set true when a folder pick starts, and back to false when the pick fails or the
        // launcher reports itself unavailable.
        var refreshing by remember { mutableStateOf(false) }
        // Error text shown under the folder selectors; null hides that row, and each new pick
        // request clears it first.
        var refreshError by remember { mutableStateOf<String?>(null) }

        // Editable form state of the sync
        var enabled by remember { mutableStateOf(uiState.enabled) }
        // These remember calls have no keys, so each value is read from uiState only on the first
        // composition; later uiState emissions leave them untouched, and Save sends these local
        // copies back.
        var useIgnoreFiles by remember { mutableStateOf(uiState.useIgnoreFiles) }
        // Starts empty and is filled only by the discovery effect below.
        var availableIgnoreFileNames by remember { mutableStateOf(emptyList<String>()) }
        // The committed selection, the one Save sends and the ignore section displays.
        var ignoreFileSelection by remember { mutableStateOf(uiState.ignoreFileNames) }
        // Working copy edited by the dialog; it replaces the committed selection only on confirm,
        // so dismissing leaves the committed list as it was.
        var ignoreFileDraftSelection by remember { mutableStateOf(uiState.ignoreFileNames) }
        var showIgnoreFileSelection by remember { mutableStateOf(false) }
        var filterRaw by remember { mutableStateOf(uiState.filterRaw) }
        var includeRaw by remember { mutableStateOf(uiState.includeRaw) }
        var notifyLevel by remember { mutableStateOf(uiState.notifyLevel) }
        var scheduleType by remember { mutableStateOf(uiState.scheduleType) }
        var scheduleTimeText by remember { mutableStateOf(uiState.scheduleTimeText) }
        var scheduleWeekdays by remember { mutableStateOf(uiState.scheduleWeekdays) }
        // The numeric settings are held as raw text and passed to save unparsed; nothing in this
        // screen checks them.
        var intervalMinutesText by remember { mutableStateOf(uiState.intervalMinutesText) }
        var retryCountText by remember { mutableStateOf(uiState.retryCountText) }
        var timeoutSecondsText by remember { mutableStateOf(uiState.timeoutSecondsText) }
        // Stored in uiState under maxParallelismText.
        var parallelismText by remember { mutableStateOf(uiState.maxParallelismText) }
        // Same list as ignoreFileSelection within a composition, handed to the ignore section.
        val ignoreFileNames = ignoreFileSelection

        // Keyed on navigationHost and viewModel, so the lambda is rebuilt only when one of them
        // changes; the toolbar arrow and the system back gesture both run it.
        val onNavigateBack = remember(navigationHost, viewModel) {
            {
                // popWith is given a mapper from an optional sync id to a
                // MainViewModel.SyncUpsertResult; which id, if any, is fed to it is decided inside
                // popWith.
                navigationHost.popWith { syncId: String? ->
                    MainViewModel.SyncUpsertResult(syncId = syncId)
                }
            }
        }

        // When the launcher is unavailable, the error is set directly through this callback rather
        // than through the event stream; a failed pick is reported as the SourceSelectionFailed
        // event instead.
        val createSourceLauncher = rememberTrustedOpenDocumentTreeLauncher(
            navigationHost = navigationHost,
            context = context,
            viewModel = viewModel,
            failureEventId = SyncEditViewModel.UiEvent.SourceSelectionFailed,
            onUnavailable = { error ->
                refreshing = false
                refreshError = error
            },
        )
        // Same as the source launcher, except that failures are reported as TargetSelectionFailed.
        val createTargetLauncher = rememberTrustedOpenDocumentTreeLauncher(
            navigationHost = navigationHost,
            context = context,
            viewModel = viewModel,
            failureEventId = SyncEditViewModel.UiEvent.TargetSelectionFailed,
            onUnavailable = { error ->
                refreshing = false
                refreshError = error
            },
        )

        // Keyed on onNavigateBack and returning it unchanged, so BackHandler always calls the
        // current back lambda.
        val onBackHandler = remember(onNavigateBack) { onNavigateBack }
        // While this screen is composed, the system back action takes the same path as the toolbar
        // arrow.
        BackHandler(onBack = { onBackHandler() })

        // Same provider as snackbarStrings; this one feeds titles, labels and error messages.
        val strings = LocalAppStrings.current
        // Both pick failures show the same syncFolderSelectError text.
        val sourceSelectErrorMessage = strings.syncFolderSelectError
        val targetSelectErrorMessage = strings.syncFolderSelectError
        // Keyed on Unit, so collection starts once and lasts until the screen leaves composition;
        // the launchers and messages it uses are the ones captured on that first composition.
        LaunchedEffect(Unit) {
            viewModel.uiEvents.collect { event ->
                when (event) {
                    // A request event from the view model clears any old error and then opens the
                    // matching launcher. The full path is: selector tap, then the view model's
                    // request call, then this event, then show().
                    SyncEditViewModel.UiEvent.RequestSourceSelection -> {
                        refreshError = null
                        createSourceLauncher.show()
                    }
                    SyncEditViewModel.UiEvent.RequestTargetSelection -> {
                        refreshError = null
                        createTargetLauncher.show()
                    }
                    // A failed pick stops the pending state and shows the shared folder error
                    // under the selectors.
                    SyncEditViewModel.UiEvent.SourceSelectionFailed -> {
                        refreshing = false
                        refreshError = sourceSelectErrorMessage
                    }
                    SyncEditViewModel.UiEvent.TargetSelectionFailed -> {
                        refreshing = false
                        refreshError = targetSelectErrorMessage
                    }
                    // Saved only shows a snackbar with the exclusionsSaved text; nothing in this
                    // branch navigates away.
                    SyncEditViewModel.UiEvent.Saved -> appState.showSnackbar(
                        snackbarStrings.exclusionsSaved,
                    )
                }
            }
        }

        // The names offered in the ignore-file picker, found again when the source or the switch
        // changes; none while ignore files are off.
        LaunchedEffect(uiState.sourceUri, useIgnoreFiles) {
            // When sourceUri or the switch changes, the previous discovery run is cancelled and a
            // new one starts. Turning the switch off empties the offered names without asking the
            // view model.
            availableIgnoreFileNames = if (useIgnoreFiles) {
                viewModel.discoverIgnoreFileNames(uiState.sourceUri)
            } else {
                emptyList()
            }
        }

        // The title follows uiState.isCreateMode: addSync when creating, editSync otherwise.
        TopLevelScaffold(
            currentTab = AppBottomTab.Syncs,
            navigationHost = navigationHost,
            title = if (uiState.isCreateMode) {
                strings.addSync
            } else {
                strings.editSync
            },
            onBack = onNavigateBack,
            actions = {
                if (!uiState.isCreateMode) {
                    // Delete is offered only in edit mode and calls deleteSync directly, with no
                    // confirmation step in this screen.
                    IconButton(
                        onClick = { viewModel.deleteSync() },
                        modifier = Modifier.testTag("sync-delete-button"),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Delete,
                            contentDescription = strings.delete,
                        )
                    }
                }
                IconButton(
                    // The form's own edits go with the save, since they live only in this screen's
                    // state.
                    onClick = {
                        viewModel.save(
                            uiState.copy(
                                enabled = enabled,
                                useIgnoreFiles = useIgnoreFiles,
                                ignoreFileNames = ignoreFileSelection,
                                filterRaw = filterRaw,
                                includeRaw = includeRaw,
                                notifyLevel = notifyLevel,
                                scheduleType = scheduleType,
                                scheduleTimeText = scheduleTimeText,
                                scheduleWeekdays = scheduleWeekdays,
                                intervalMinutesText = intervalMinutesText,
                                retryCountText = retryCountText,
                                timeoutSecondsText = timeoutSecondsText,
                                maxParallelismText = parallelismText,
                            ),
                        )
                    },
                    modifier = Modifier.testTag("sync-save-button"),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Save,
                        contentDescription = strings.saveChanges,
                    )
                }
            },
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                MaterialTheme.colorScheme.surface,
                                MaterialTheme.colorScheme.surfaceContainer,
                            ),
                        ),
                    )
                    .padding(innerPadding),
            ) {
                // Adaptive(400.dp) fits as many columns of at least 400dp as the width allows. For
                // example, 860dp of width after the 20dp content padding holds two columns (400 +
                // 20 gap + 400 = 820), while anything under 820dp gives one. Items with
                // maxLineSpan always fill a whole row.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(400.dp),
                    modifier = Modifier
                        .fillMaxSize()
                        .imePadding(),
                    contentPadding = PaddingValues(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        ConfigurationHeaderBadge(
                            text = if (uiState.isCreateMode) {
                                strings.syncEditCreateBadge
                            } else {
                                strings.syncEditEditBadge
                            },
                        )
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            text = if (uiState.isCreateMode) {
                                strings.syncEditCreateDescription
                            } else {
                                strings.syncEditEditDescription
                            },
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Adds the row only when a message exists; orEmpty just satisfies the String
                    // parameter.
                    if (uiState.message != null) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            ConfigurationMessageText(
                                message = uiState.message.orEmpty(),
                            )
                        }
                    }
                    // The command section holds the name field, the two folder selectors while
                    // expanded, and the folder error line.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // Expansion lives in uiState and changes through toggleCommand, so the
                        // arrow icon follows the view model rather than local state.
                        ConfigurationInsetSection(
                            modifier = Modifier.testTag("sync-schedule-settings"),
                            icon = Icons.Outlined.Schedule,
                            title = strings.syncSectionCommand,
                            subtitle = strings.syncEditCommandSubtitle,
                            trailingContent = {
                                IconButton(
                                    onClick = { viewModel.toggleCommand() },
                                    modifier = Modifier.testTag("sync-schedule-toggle"),
                                ) {
                                    Icon(
                                        imageVector = if (uiState.commandExpanded) {
                                            Icons.Outlined.KeyboardArrowUp
                                        } else {
                                            Icons.Outlined.KeyboardArrowDown
                                        },
                                        contentDescription = null,
                                    )
                                }
                            },
                        ) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                // Unlike the other fields, the name goes straight to the view
                                // model and is read back from uiState.name, so Save's uiState.copy
                                // already carries it.
                                OutlinedTextField(
                                    value = uiState.name,
                                    onValueChange = { viewModel.setName(it) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("sync-name"),
                                    singleLine = true,
                                    label = { Text(strings.syncFieldName) },
                                    supportingText = { Text(strings.syncFieldNameHint) },
                                )
                            }
                            // Each selector takes one grid cell, so the source and target
                            // selectors sit side by side when the grid has two columns.
                            if (uiState.commandExpanded) {
                                item {
                                    // onSelect does not open the picker itself: it clears the
                                    // error, marks the pick as pending and asks the view model,
                                    // and the picker opens only when the RequestSourceSelection
                                    // event reaches the collector. If the view model returns no
                                    // display name, the fallback text comes from AppStringsEn
                                    // rather than from LocalAppStrings.
                                    DirectorySelector(
                                        title = strings.syncSourceFolderTitle,
                                        value = uiState.sourceUri,
                                        displayText = viewModel.getSourceDisplayName(context)
                                            ?: AppStringsEn.selectRoot,
                                        onSelect = {
                                            refreshError = null
                                            refreshing = true
                                            viewModel.requestSourceFolderSelection()
                                        },
                                        modifier = Modifier.testTag("sync-source-selector"),
                                    )
                                }
                                item {
                                    // Mirrors the source selector, using the target URI, display
                                    // name and request call.
                                    DirectorySelector(
                                        title = strings.syncTargetFolderTitle,
                                        value = uiState.targetUri,
                                        displayText = viewModel.getTargetDisplayName(context)
                                            ?: AppStringsEn.selectRoot,
                                        onSelect = {
                                            refreshError = null
                                            refreshing = true
                                            viewModel.requestTargetFolderSelection()
                                        },
                                        modifier = Modifier.testTag("sync-target-selector"),
                                    )
                                }
                            }
                            // Shown inside the section even while it is collapsed, so a folder
                            // error stays visible after the selectors are hidden.
                            if (refreshError != null) {
                                item(span = { GridItemSpan(maxLineSpan) }) {
                                    ConfigurationMessageText(
                                        message = refreshError.orEmpty(),
                                    )
                                }
                            }
                        }
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // Turning the switch off clears both the committed and the draft selection
                        // and closes the dialog, so re-enabling starts with nothing selected.
                        // Opening the picker first copies the committed list into the draft, so
                        // edits from an earlier dismissed dialog do not reappear.
                        AdvancedIgnoreConfiguration(
                            enabled = useIgnoreFiles,
                            ignoreFileNames = ignoreFileNames,
                            availableIgnoreFileNames = availableIgnoreFileNames,
                            onEnabledChange = {
                                useIgnoreFiles = it
                                if (!it) {
                                    ignoreFileSelection = emptyList()
                                    ignoreFileDraftSelection = emptyList()
                                    showIgnoreFileSelection = false
                                }
                            },
                            onSelect = {
                                ignoreFileDraftSelection = ignoreFileSelection
                                showIgnoreFileSelection = true
                            },
                        )
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // Include rules are kept as one raw text block, from 2 to 6 visible lines,
                        // and saved as includeRaw.
                        OutlinedTextField(
                            value = includeRaw,
                            onValueChange = { includeRaw = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("sync-include-rules"),
                            supportingText = { Text(LocalAppStrings.current.syncFieldIncludeRulesHint) },
                            label = { Text(LocalAppStrings.current.syncFieldIncludeRules) },
                            minLines = 2,
                            maxLines = 6,
                        )
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // Exclude rules are kept as raw text, from 3 to 8 visible lines, and saved
                        // as filterRaw.
                        OutlinedTextField(
                            value = filterRaw,
                            onValueChange = { filterRaw = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("sync-filter-rules"),
                            supportingText = { Text(LocalAppStrings.current.syncFieldExcludeRulesHint) },
                            label = { Text(LocalAppStrings.current.syncFieldExcludeRules) },
                            minLines = 3,
                            maxLines = 8,
                        )
                    }
                    // Change handlers for the advanced settings item further down
                    val onRetryCountTextChange: (String) -> Unit = { retryCountText = it }
                    // These handlers write only local state and are passed to the advanced
                    // settings item below.
                    val onTimeoutSecondsTextChange: (String) -> Unit = { timeoutSecondsText = it }
                    val onParallelismTextChange: (String) -> Unit = { parallelismText = it }
                    // Takes a single cell, so it can share a row when the grid has two columns.
                    item {
                        SyncNotificationSettings(
                            notifyLevel = notifyLevel,
                            onNotifyLevelChange = { notifyLevel = it },
                        )
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // Receives a uiState copy overlaid with the local schedule values, so it
                        // shows unsaved edits. The sync's enabled flag is edited here as well,
                        // through onScheduleEnabledChange.
                        SyncScheduleSettings(
                            uiState = uiState.copy(
                                enabled = enabled,
                                scheduleType = scheduleType,
                                scheduleTimeText = scheduleTimeText,
                                scheduleWeekdays = scheduleWeekdays,
                                intervalMinutesText = intervalMinutesText,
                            ),
                            onScheduleTypeChange = { scheduleType = it },
                            onScheduleEnabledChange = { enabled = it },
                            onIntervalMinutesTextChange = { intervalMinutesText = it },
                            onScheduleTimeTextChange = { scheduleTimeText = it },
                            onScheduleWeekdaysChange = { scheduleWeekdays = it },
                        )
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // The three text fields and their handlers map onto the retry, timeout and
                        // parallelism values that Save copies back.
                        SyncAdvancedSettings(
                            retryCountText = retryCountText,
                            timeoutSecondsText = timeoutSecondsText,
                            maxParallelismText = parallelismText,
                            onRetryCountTextChange = onRetryCountTextChange,
                            onTimeoutSecondsTextChange = onTimeoutSecondsTextChange,
                            onMaxParallelismTextChange = onParallelismTextChange,
                        )
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // The item is always added but renders nothing when the list is null or
                        // empty; for example, three pending paths produce
                        // syncEditPendingRemovedPaths(3).
                        if (!uiState.pendingRemovePaths.isNullOrEmpty()) {
                            ConfigurationMessageText(
                                message = strings.syncEditPendingRemovedPaths(
                                    uiState.pendingRemovePaths?.size ?: 0,
                                ),
                            )
                        }
                    }
                }
                // Drawn in the Box after the grid, so it is composed over the form. Changes go
                // into the draft only; confirm commits the draft and closes the dialog, while
                // dismiss just closes it.
                if (showIgnoreFileSelection) {
                    IgnoreFileSelectionDialog(
                        available = availableIgnoreFileNames,
                        selected = ignoreFileDraftSelection,
                        onSelectedChange = { ignoreFileDraftSelection = it },
                        onConfirm = {
                            ignoreFileSelection = ignoreFileDraftSelection
                            showIgnoreFileSelection = false
                        },
                        onDismiss = { showIgnoreFileSelection = false },
                    )
                }
            }
        }
    }
}
