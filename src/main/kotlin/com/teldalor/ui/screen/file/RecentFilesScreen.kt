/*
 * Lists recently opened entries from FileRecentState, loaded once when the screen enters
 * composition. The list is filtered in memory by the type chips and by a case-insensitive name
 * search. A tap passes the record's raw fields to openEntry in a coroutine. Each row's delete
 * button removes that one record, and clearing all waits for the snackbar's action. Search text
 * typed in the dialog stays a draft until submitted, and only the submitted, trimmed text filters
 * the list.
 */
package com.teldalor.ui.screen.file

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.extensions.timestampToYMDHM
import com.teldalor.ui.components.dialog.SearchDialog
import com.teldalor.ui.components.file.FileIcon
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.file.FileRecentState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.file.toFileSimpleInfo
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.main.NetworkState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * The files opened lately, newest first: a tap opens one on its disk, its delete button forgets
 * it; the search narrows the list by name, the clear button forgets them all (after asking).
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
class RecentScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no navigator is provided to this composition.
        val navigator = LocalAppNavigator.currentOrThrow
        val fileRecentState = koinInject<FileRecentState>()
        val fileState = koinInject<FileState>()
        val deviceState = koinInject<DeviceState>()
        val networkState = koinInject<NetworkState>()
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // Written by the chips and read by the matcher, both holding the same state object.
        val entryTypeFilter = remember { mutableStateOf(EntryTypeFilter.All) }
        var searchText by remember { mutableStateOf("") }
        var searching by remember { mutableStateOf(false) }
        // Keyed on Unit, so the load runs once each time this screen enters composition, not on
        // each recomposition.
        LaunchedEffect(Unit) { fileRecentState.load() }
        // Remembered once, yet it holds the state object rather than a value, so each call sees
        // the chip chosen last.
        val matcher = remember { RecentEntryTypeMatcher(entryTypeFilter) }
        // Recomputed on every recomposition, keeping the order of recents. An empty search matches
        // every name, because contains("") is true. "rep" matches "Report.pdf" because case is
        // ignored.
        val items = fileRecentState.recents.filter { matcher(it) && it.name.contains(searchText, ignoreCase = true) }

        AppScaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.ui_recent) },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                    },
                    actions = {
                        IconButton(onClick = { searching = true }, modifier = Modifier.testTag("recent-search")) {
                            Icon(Icons.Default.Search, contentDescription = AppStrings.ui_search_filter)
                        }
                        IconButton(onClick = {
                            scope.launch {
                                // Only pressing the clear-all action clears the records. A
                                // dismissal or a timeout leaves them.
                                val result = snackbarHostState.showLatestSnackbar(
                                    AppStrings.ui_clear_record, actionLabel = AppStrings.ui_clear_all, withDismissAction = true,
                                )
                                if (result == SnackbarResult.ActionPerformed) fileRecentState.clear()
                            }
                        }, modifier = Modifier.testTag("recent-clear")) {
                            Icon(Icons.Default.DeleteSweep, contentDescription = AppStrings.ui_clear_record)
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chips write the shared filter state, and the list below recomposes
                    // through the matcher.
                    EntryTypeChips(entryTypeFilter)
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Record ids are the item keys and must be unique within the list.
                    items(items, key = { it.id }) { recent ->
                        val info = remember(recent) { recent.toFileSimpleInfo() }
                        ListItem(
                            modifier = Modifier.testTag("recent:${recent.name}").combinedClickable(onClick = {
                                scope.launch {
                                    // Opens from the stored protocol, id, path, name and directory
                                    // flag, so the entry is looked up again on its disk rather
                                    // than taken from the displayed row.
                                    openEntry(snackbarHostState, deviceState, networkState, fileState, navigator, recent.protocol, recent.protocolId, recent.path, recent.name, recent.isDirectory)
                                }
                            }),
                            leadingContent = { FileIcon(info) },
                            headlineContent = { Text(recent.name) },
                            supportingContent = { Text(recent.path + "  " + recent.openedAt.timestampToYMDHM()) },
                            trailingContent = {
                                IconButton(
                                    onClick = { scope.launch { fileRecentState.delete(recent) } },
                                    modifier = Modifier.testTag("recent-delete:${recent.name}"),
                                ) { Icon(Icons.Default.Delete, contentDescription = AppStrings.ui_delete_record) }
                            },
                        )
                    }
                }
            }
        }
        // The draft is remembered inside the if, so each opening of the dialog starts from the
        // committed text. Submitting trims it, so "  abc " becomes "abc". onDismiss closes and
        // keeps the old text, while onDismissRequest closes and clears it.
        if (searching) {
            var draft by remember { mutableStateOf(searchText) }
            SearchDialog(
                title = AppStrings.ui_search_filter,
                searchText = draft,
                onValueChange = { draft = it },
                onSearch = {
                    searching = false
                    searchText = draft.trim()
                },
                onDismiss = { searching = false },
                hint = AppStrings.ui_enter_file_name,
                dismissLabel = AppStrings.ui_reset,
                onDismissRequest = {
                    searching = false
                    searchText = ""
                },
            )
        }
    }
}
