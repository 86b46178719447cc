/*
 * Shows the copy destination page as a navigation route that owns one CopyDestinationRequest and
 * closes it when the route closes. Content collects the request's selection, controls, sources and
 * discovery loads as state, then merges selected, loaded and locally added destinations into one
 * list, matching entries by sameLocation. It passes that list and its callbacks to
 * CopyDestinationPage. Slow work (submit, removing or replacing sources, resolving a browsed path)
 * runs in the composition's coroutine scope and sets submitting or resolvingSourceDirectory, and
 * either flag makes the whole page busy. The conflict dialog, the source files dialog and the path
 * selector are drawn over the page when their flags or values are set.
 */
package com.teldalor.ui.screen.file

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.teldalor.ui.components.dialog.FileWarningOperationDialog
import com.teldalor.ui.components.dialog.PathSelectorDialog
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.file.CopyDestination
import com.teldalor.ui.state.file.CopyDestinationReceipt
import com.teldalor.ui.state.file.CopyDestinationRequest
import com.teldalor.ui.state.file.CopyDestinationSelectionResult
import com.teldalor.ui.state.file.CopyFileSnapshot
import com.teldalor.ui.state.main.NotificationState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Added and removed locations, accepted receipts and the message are snapshot state on the
 * instance, so they last as long as the route does and not just one composition of Content.
 */
class CopyDestinationScreen(
    private val request: CopyDestinationRequest,
) : AppScreenRoute, AutoCloseable {
    // Sources as they were when the screen was opened.
    private val initialSources: List<CopyFileSnapshot> = request.state.sources
    /**
     * Seeded with the selection at construction so those directories are listed before any
     * endpoint has loaded.
     */
    private val addedDirectories = mutableStateListOf<CopyDestination>().apply {
        addAll(request.state.selected.value)
    }
    /**
     * Locations the user removed, compared by sameLocation. A later successful select of the same
     * location takes its entry out again.
     */
    private val removedDirectories = mutableStateListOf<CopyFileSnapshot>()
    /**
     * Receipts from the last submit. While this is non-empty, sources are locked and the matching
     * destinations cannot be removed.
     */
    private var accepted by mutableStateOf(emptyList<CopyDestinationReceipt>())
    private var message by mutableStateOf<String?>(null)
    /**
     * Keyed by request id so each request is its own route.
     */
    override val routeKey = "CopyDestination:${request.state.requestId}"

    override fun close() {
        // Closing the screen closes the request it owns.
        request.close()
    }

    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val state = request.state
        // Each collectAsState turns a flow into state, so a new value from the request recomposes
        // the page.
        val controls by state.controls.collectAsState()
        val selected by state.selected.collectAsState()
        val sourceSnapshots by state.sourceSnapshots.collectAsState()
        val loading by request.discovery.loads.collectAsState()
        val scope = rememberCoroutineScope()
        val snackbar = remember { SnackbarHostState() }
        var submitting by remember { mutableStateOf(false) }
        var resolvingSourceDirectory by remember { mutableStateOf(false) }
        var editingSourcePacket by remember { mutableStateOf(false) }
        var browsedDestination by remember { mutableStateOf<CopyDestination?>(null) }
        // Resolved from Koin and handed to request.submit.
        val notifications = koinInject<NotificationState>()

        // Reruns whenever the load list changes. A visible selected target that no load reports is
        // copied into the added list once, so it stays listed.
        LaunchedEffect(loading) {
            // Keep directories picked before their endpoint finished loading in the list.
            val loaded = loading.flatMap { it.destinations }
            state.visibleDestinations(selected).forEach { target ->
                if (loaded.none { it.directory.sameLocation(target.directory) } &&
                    addedDirectories.none { it.directory.sameLocation(target.directory) }
                ) {
                    // The sameLocation check against addedDirectories means a rerun for a new load
                    // list never adds the same location twice.
                    addedDirectories += target
                }
            }
        }

        val closePage: () -> Unit = {
            navigator.pop()
        }

        // showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine
        // and the caller does not wait.
        val notify: (String) -> Unit = { text ->
            scope.launch {
                snackbar.showSnackbar(text)
            }
        }

        // state.select runs first, and only an Added result is remembered locally. Any other
        // result except AlreadySelected makes check throw with the invalid-selection message, and
        // removedDirectories is then left untouched. toggleDestination catches that throw.
        val select: (CopyDestination) -> Unit = { destination ->
            val result = state.select(destination)
            if (result == CopyDestinationSelectionResult.Added &&
                addedDirectories.none { it.directory.sameLocation(destination.directory) }
            ) {
                addedDirectories += destination
            }
            check(
                result == CopyDestinationSelectionResult.Added ||
                    result == CopyDestinationSelectionResult.AlreadySelected
            ) { AppStrings.copy_destination_invalid_selection }
            removedDirectories.removeAll { it.sameLocation(destination.directory) }
        }

        val operationDialogOpened by request.operationState.isWarningOperationDialog.collectAsState()
        if (operationDialogOpened) {
            // Only conflicting operations are listed. Choices are written back into
            // request.operationState.files.
            FileWarningOperationDialog(
                request.operationState.files.filter { it.isConflict() },
                { operation, newType ->
                    val index = request.operationState.files.indexOf(operation)
                    // The edited operation may no longer be in the list; a missing one is skipped.
                    if (index >= 0) {
                        // The entry is replaced in place by a copy with the new type, so its
                        // position in the list is kept.
                        request.operationState.files[index] = operation.withCopy(type = newType)
                    }
                },
                {
                    // Closing only hides the dialog, and the pending operations stay as they are.
                    request.operationState.updateWarningOperationDialog(false)
                },
                {
                    // Dropping every pending operation cancels the conflicting copy.
                    request.operationState.files.clear()
                    request.operationState.updateWarningOperationDialog(false)
                },
            )
        }

        // After the merge the list is narrowed three times: state.visibleDestinations, then
        // locations in removedDirectories are dropped, then a destination stays only if its
        // endpoint has a load, or it is selected, or it was accepted. For example, an added
        // directory on an endpoint with no load that is neither selected nor accepted is left out.
        val loadedDestinations = loading.flatMap { it.destinations }
        // Merge order sets precedence: a selected entry wins over a loaded or added one at the
        // same location, because each list only adds locations not yet present.
        val destinations = buildList<CopyDestination> {
            selected.forEach { destination ->
                if (none { it.directory.sameLocation(destination.directory) }) add(destination)
            }
            loadedDestinations.forEach { destination ->
                if (none { it.directory.sameLocation(destination.directory) }) add(destination)
            }
            addedDirectories.forEach { destination ->
                if (none { it.directory.sameLocation(destination.directory) }) add(destination)
            }
        }
            .let { state.visibleDestinations(it) }
            .filterNot { destination ->
                removedDirectories.any { it.sameLocation(destination.directory) }
            }
            .filter { destination ->
                loading.any { it.endpoint == destination.directory.endpoint } ||
                    selected.any { it.directory.sameLocation(destination.directory) } ||
                    accepted.any {
                        it.destination.directory.sameLocation(destination.directory)
                    }
            }
        // Either running job disables the page as a whole.
        val busy = submitting || resolvingSourceDirectory
        // Passed to the page, where a non-empty list locks the sources and accepted entries are
        // not counted for submit.
        val acceptedDestinations = accepted.map { it.destination }

        // A location that is already selected, matched by sameLocation, is deselected. Otherwise
        // it is selected, and any exception from select is shown as a snackbar, falling back to
        // the invalid-selection text.
        val toggleDestination: (CopyDestination) -> Unit = { destination ->
            val alreadySelected = selected.any {
                it.directory.sameLocation(destination.directory)
            }
            if (alreadySelected) {
                state.remove(destination.directory)
            } else {
                runCatching { select(destination) }
                    .onFailure {
                        notify(
                            it.message
                                ?: AppStrings.copy_destination_invalid_selection
                        )
                    }
            }
        }

        // For targets A and B where only A is selected and both are available, selectAll is
        // called. If both are selected, or if A is selected and has an unavailableReason, every
        // target is removed instead.
        val selectAll: (List<CopyDestination>) -> Unit = { targets ->
            val allSelected = targets.all { destination ->
                selected.any { current ->
                    current.directory.sameLocation(destination.directory)
                }
            }
            val selectedUnavailable = targets.any { destination ->
                destination.unavailableReason != null &&
                    selected.any { current ->
                        current.directory.sameLocation(destination.directory)
                    }
            }
            if (allSelected || selectedUnavailable) {
                // remove is called for every target, including ones that were not selected.
                targets.forEach { state.remove(it.directory) }
            } else {
                val result = state.selectAll(targets)
                if (result != CopyDestinationSelectionResult.Added &&
                    result != CopyDestinationSelectionResult.AlreadySelected
                ) { notify(AppStrings.copy_destination_invalid_selection) }
            }
        }

        // Ignored while busy, and accepted locations cannot be removed. Otherwise the location
        // leaves the selection and the added list, and is remembered as removed.
        val removeDestination: (CopyDestination) -> Unit = { destination ->
            if (!submitting && !resolvingSourceDirectory) {
                val processed = accepted.any {
                    it.destination.directory.sameLocation(destination.directory)
                }
                if (!processed) {
                    state.remove(destination.directory)
                    addedDirectories.removeAll {
                        it.directory.sameLocation(destination.directory)
                    }
                    if (removedDirectories.none {
                            it.sameLocation(destination.directory)
                        }
                    ) {
                        // Remembered so the filter above keeps this location out of the list.
                        removedDirectories += destination.directory
                    }
                }
            }
        }

        val browse: (CopyDestination) -> Unit = { destination ->
            browsedDestination = destination
        }

        val submit: () -> Unit = {
            if (!submitting) {
                submitting = true
                // The submitting flag blocks a second submit. The page closes only if submit
                // returns; on an exception the flag is still reset and the page stays open.
                scope.launch {
                    try {
                        // Stored before closing so accepted destinations stay in the list and
                        // cannot be removed.
                        accepted = request.submit(notifications)
                        closePage()
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that a cancelled scope is not shown as a
                        // failed submit.
                        throw e
                    } catch (e: Exception) {
                        notify(e.message ?: AppStrings.copy_destination_invalid_selection)
                    } finally {
                        submitting = false
                    }
                }
            }
        }

        // Passed to the page as onAddSources, where it opens the source files dialog below.
        val openEditDone: () -> Unit = {
            editingSourcePacket = true
        }

        // Passed to the page as onRemoveSource. The page stays busy while request.removeSource
        // runs. Exceptions are not caught here, but the flag is still reset.
        val resolveSourceDirectory: (CopyFileSnapshot) -> Unit = { source ->
            resolvingSourceDirectory = true
            scope.launch {
                try {
                    request.removeSource(source)
                } finally {
                    resolvingSourceDirectory = false
                }
            }
        }

        CopyDestinationPage(
            controls,
            loading,
            selected,
            destinations,
            sourceSnapshots,
            busy,
            acceptedDestinations,
            message,
            snackbar,
            closePage,
            state::updateControls,
            toggleDestination,
            selectAll,
            removeDestination,
            browse,
            request.discovery::reload,
            submit,
            openEditDone,
            resolveSourceDirectory,
        )

        if (editingSourcePacket) {
            // The dialog gets the sources as they were when the screen opened, plus the current
            // loads.
            CopySourceFilesDialog(
                request,
                initialSources,
                loading,
                {
                    editingSourcePacket = false
                },
                { destinationEndpoint, files ->
                    editingSourcePacket = false
                    // Set before launching, so the page is busy as soon as the dialog closes.
                    resolvingSourceDirectory = true
                    scope.launch {
                        try {
                            // The page stays busy until the replacement finishes or throws.
                            request.replaceSources(destinationEndpoint, files)
                        } finally {
                            resolvingSourceDirectory = false
                        }
                    }
                },
            )
        }

        // If discovery has no desk for this endpoint, no selector is drawn in this composition.
        browsedDestination?.let { destination ->
            val desk = request.discovery.destinationDesk(destination.directory.endpoint)
                ?: return@let
            // The selector starts at the destination's own path.
            PathSelectorDialog(
                desk,
                destination.directory.location.path,
                { browsedDestination = null },
                destination.directory.file,
                onConfirmFiles = { newFiles ->
                    browsedDestination = null
                    resolvingSourceDirectory = true
                    scope.launch {
                        try {
                            // Runs in the background while the page shows busy, and a null result
                            // means the chosen files gave no destination.
                            val chosen = request.discovery.resolveDestination(destination, newFiles)
                            // A path that cannot be resolved to a destination only shows the
                            // invalid-selection message.
                            if (chosen == null) {
                                notify(AppStrings.copy_destination_invalid_selection)
                            } else {
                                // Unlike select, a result other than Added is not reported here.
                                val result = state.select(chosen)
                                if (result == CopyDestinationSelectionResult.Added &&
                                    addedDirectories.none { it.directory.sameLocation(chosen.directory) }
                                ) {
                                    addedDirectories += chosen
                                }
                                if (result == CopyDestinationSelectionResult.Added ||
                                    result == CopyDestinationSelectionResult.AlreadySelected
                                ) {
                                    // A removed mark is cleared only when the selection succeeded,
                                    // so a rejected path stays hidden.
                                    removedDirectories.removeAll { it.sameLocation(chosen.directory) }
                                }
                            }
                        } finally {
                            resolvingSourceDirectory = false
                        }
                    }
                },
            )
        }
    }
}
