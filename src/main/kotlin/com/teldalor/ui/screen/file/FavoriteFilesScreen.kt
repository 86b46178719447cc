/*
 * Builds the favourites screen and the file or folder chips it shares with other lists.
 * FavoriteScreen takes its states from Koin and keeps the selection and both filters in remembered
 * Compose state. It recomputes the visible list on every recomposition by filtering the favourites
 * with matcher objects that read that state, then sorting with a chain of comparators.
 * EntryTypeChips writes the same entry type state the matcher reads, so a chip tap recomposes the
 * list with the new filter. Each card gets its own action objects built from its favourite and the
 * shared state.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.ui.components.file.FileFavoriteCard
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * The chips that narrow a favourites or recents list to files or folders.
 */
@Composable
internal fun EntryTypeChips(filter: MutableState<EntryTypeFilter>) {
    // One chip per EntryTypeFilter value, in declaration order; the chip equal to the current
    // filter shows as selected, and a tap makes its value the filter.
    EntryTypeFilter.entries.forEach { type ->
        FilterChip(
            selected = filter.value == type,
            onClick = { filter.value = type },
            label = {
                Text(
                    when (type) {
                        EntryTypeFilter.All -> AppStrings.ui_all
                        EntryTypeFilter.FileOnly -> AppStrings.ui_file
                        // The folder label comes from a string that takes one argument; it is
                        // formatted with nothing in that place and trimmed of the spacing left
                        // around it.
                        EntryTypeFilter.FolderOnly -> AppStrings.ui_folder_arg0.format("").trim()
                    }
                )
            },
        )
    }
}

/**
 * The favourites: pinned ones first, then by name, folders before files of the same name. A tap
 * opens a favourite on its disk; each one can be pinned or removed; ticked ones can be removed
 * together. Chips narrow the list by kind and by pinned state.
 */
@OptIn(ExperimentalMaterial3Api::class)
class FavoriteScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val fileFavoriteState = koinInject<FileFavoriteState>()
        val fileState = koinInject<FileState>()
        val deviceState = koinInject<DeviceState>()
        val networkState = koinInject<NetworkState>()
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // Selected favourites are tracked by id in a snapshot list, so membership checks in the
        // cards and the delete button recompose when it changes.
        val selectedIds = remember { mutableStateListOf<Long>() }
        val isSelectionMode = remember { mutableStateOf(false) }
        val entryTypeFilter = remember { mutableStateOf(EntryTypeFilter.All) }
        val pinFilter = remember { mutableStateOf(FavoritePinFilter.All) }
        // Runs once when the screen enters composition, not on each recomposition.
        LaunchedEffect(Unit) { syncFavoriteState(fileFavoriteState) }
        // The comparators are nested, each built around the next, and remember keeps one chain for
        // the screen's lifetime.
        val comparator = remember { FavoriteDirectoryComparator(FavoriteNameComparator(FavoriteFixedComparator())) }
        val typeMatcher = remember { EntryTypeMatcher(entryTypeFilter) }
        val pinMatcher = remember { PinMatcher(pinFilter) }
        // Recomputed on every recomposition, so a filter change or a change to the favourites
        // shows at once; a favourite must pass both matchers to be listed.
        val items = fileFavoriteState.favorites.filter { typeMatcher(it) && pinMatcher(it) }.sortedWith(comparator)
        // Restarts whenever the filtered list changes, including when a filter hides entries, and
        // hands pruneSelection the list as now shown.
        LaunchedEffect(items) { pruneSelection(items, selectedIds, isSelectionMode) }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.ui_favorites) },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                    },
                    actions = {
                        if (isSelectionMode.value) {
                            // Ticked favourites are looked up in the whole favourites list, not
                            // the filtered one, and copied before the coroutine starts, so later
                            // list changes do not alter what is deleted.
                            IconButton(onClick = {
                                val selected = fileFavoriteState.favorites.filter { it.id in selectedIds }
                                scope.launch {
                                    // Deletes run one after another; the selection is cleared only
                                    // after every delete has returned.
                                    selected.forEach { fileFavoriteState.delete(it) }
                                    clearSelection(selectedIds, isSelectionMode)
                                }
                            }, modifier = Modifier.testTag("delete-selected")) {
                                Icon(Icons.Default.Delete, contentDescription = AppStrings.ui_delete)
                            }
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    EntryTypeChips(entryTypeFilter)
                    // This chip toggles between Pinned and All only.
                    FilterChip(
                        selected = pinFilter.value == FavoritePinFilter.Pinned,
                        onClick = {
                            pinFilter.value = if (pinFilter.value == FavoritePinFilter.Pinned) FavoritePinFilter.All else FavoritePinFilter.Pinned
                        },
                        label = { Text(AppStrings.ui_pinned) },
                    )
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Items are keyed by favourite id, so each card keeps its identity across
                    // sorting and filtering; ids must be unique, because the lazy list rejects
                    // duplicate keys.
                    items(items, key = { it.id }) { favorite ->
                        FileFavoriteCard(
                            favorite = favorite,
                            onClick = FavoriteItemAction(
                                favorite, scope, isSelectionMode, selectedIds, snackbarHostState, deviceState, networkState, fileState, navigator,
                            ),
                            onRemove = FavoriteDeleteAction(favorite, scope, snackbarHostState, fileFavoriteState),
                            onTogglePersistence = FavoriteFixAction(scope, fileFavoriteState, favorite),
                            isSelectionMode = isSelectionMode.value,
                            isSelected = favorite.id in selectedIds,
                            onSelectionToggle = FavoriteSelectAction(favorite, selectedIds, isSelectionMode),
                        )
                    }
                }
            }
        }
    }
}
