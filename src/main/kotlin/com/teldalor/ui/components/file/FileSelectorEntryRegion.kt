/*
 * Implements a local-disk browser for file selector dialogs. The current folder is internal state,
 * and each change to it reloads the listing through FileState. The listing becomes entry models
 * that record whether each entry is ticked and, if it cannot be picked, why. Ticking never changes
 * local state: toggle builds the new selection and hands it to onSelectedChange, and the caller
 * feeds it back through selected. Activating a folder enters it, activating a file ticks it, and
 * the up button walks to the parent.
 */
package com.teldalor.ui.components.file

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.teldalor.data.file.FileFilterType
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.components.model.FileFilterTypeListUiState
import com.teldalor.ui.components.model.FileSelectionUiState
import com.teldalor.ui.state.file.FileState
import org.koin.compose.koinInject
import java.io.File

/**
 * Single-line label that ellipsizes; used here for the current path above the listing.
 */
@Composable
fun FileSelectorChipLabel(text: String) {
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * One row of a file selector: a tick box when the entry may be picked, its icon and name; a click
 * on a folder opens it, on a file ticks it.
 */
@Composable
fun FileSelectorListItem(entry: FileSelectorEntryUiModel, onActivate: () -> Unit, onToggle: () -> Unit) {
    // The row click goes to onActivate while the tick box calls onToggle, so a folder can be
    // ticked without being opened.
    ListItem(
        modifier = Modifier.clickable(onClick = onActivate).testTag("selector:${entry.file.name}"),
        leadingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled when the entry carries a rejection, so an entry of a kind not allowed
                // cannot be ticked here.
                Checkbox(checked = entry.isSelected, onCheckedChange = { onToggle() }, enabled = entry.selectionRejection == null)
                FileIcon(entry.file)
            }
        },
        headlineContent = { Text(entry.file.name) },
    )
}

/**
 * [FileSelectorListItem] as a grid tile.
 */
@Composable
fun FileSelectorGridTile(entry: FileSelectorEntryUiModel, onActivate: () -> Unit, onToggleSelection: () -> Unit) {
    // Shares the list row's layout and behaviour.
    FileSelectorListItem(entry, onActivate, onToggleSelection)
}

/**
 * Browses the local disk from [defaultPath] (or [initialDirectory]) and lets the user tick
 * entries: only those of [filter]'s kinds when it names [FileFilterType.Folder] or
 * [FileFilterType.File], and only kinds [constraints] allows; one at a time when [selectMode].
 * [onSelectedChange] gets the ticked entries after each change, [onPathChange] each folder browsed.
 */
@Composable
fun FileSelectorEntryRegion(
    deskType: DiskBase,
    defaultPath: String,
    selected: FileSelectionUiState,
    onSelectedChange: (List<FileSimpleInfo>) -> Unit,
    filter: FileFilterTypeListUiState = FileFilterTypeListUiState(),
    selectMode: Boolean = false,
    constraints: FileSelectorConstraints = FileSelectorConstraints(),
    pickerConstraints: FileSelectorConstraints = constraints,
    initialDirectory: FileSimpleInfo? = null,
    onPathChange: (String) -> Unit = {},
) {
    // Obtained from Koin, so a FileState must be registered in the container.
    val fileState = koinInject<FileState>()
    // Plain remember without keys: later changes to initialDirectory or defaultPath do not move a
    // browser already on screen.
    var path by remember { mutableStateOf(initialDirectory?.path ?: defaultPath) }
    var files by remember { mutableStateOf<List<FileSimpleInfo>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Per-path store handed to restoreScrollPosition; it lasts as long as this region stays
    // composed.
    val scrollPositions = remember { mutableMapOf<String, FileSelectorScrollPosition>() }
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    // Keyed on path, so moving to another folder cancels a load still running and starts a new
    // one; onPathChange fires before the load.
    LaunchedEffect(path) {
        onPathChange(path)
        val result = fileState.getFileAndFolder(path, deskType)
        // Hidden entries are dropped, then folders come first and names follow in case-insensitive
        // order: folder b, a.png and A.txt list as b, a.png, A.txt. A failed load gives an empty
        // list.
        files = result.getOrDefault(emptyList()).filter { !it.isHidden }
            .sortedWith(compareByDescending<FileSimpleInfo> { it.isDirectory }.thenBy { it.name.lowercase() })
        // Reset to null after a successful load; an exception without a message also shows no
        // error line.
        error = result.exceptionOrNull()?.message
    }
    // Selection is matched by path rather than object equality, so an entry from a fresh listing
    // still shows as ticked.
    val selectedPaths = selected.files.map { it.path }.toSet()
    // Only kinds that both constraint sets allow survive. A filter naming exactly one of Folder or
    // File then removes the other kind. With filter items {Folder} and both kinds allowed, only
    // Directory is left; with both or neither named, the intersection stays as it is.
    val allowedKinds = constraints.selectableKinds.intersect(pickerConstraints.selectableKinds).let { kinds ->
        when {
            FileFilterType.Folder in filter.items && FileFilterType.File !in filter.items -> kinds - FileSelectorEntryKind.File
            FileFilterType.File in filter.items && FileFilterType.Folder !in filter.items -> kinds - FileSelectorEntryKind.Directory
            else -> kinds
        }
    }
    val entries = files.map { file ->
        val kind = if (file.isDirectory) FileSelectorEntryKind.Directory else FileSelectorEntryKind.File
        // Entries outside allowedKinds get a Constraint rejection, which disables their tick box
        // and makes toggle ignore them.
        FileSelectorEntryUiModel(
            file = file,
            isSelected = file.path in selectedPaths,
            selectionRejection = if (kind in allowedKinds) null
            else FileSelectorSelectionRejection.Constraint(FileSelectorConstraintViolation.KindNotSelectable),
        )
    }
    // Keyed on path and entry count, so it runs again once the listing for a new folder has
    // arrived.
    LaunchedEffect(path, entries.size) {
        restoreScrollPosition(scrollPositions, path, entries, false, gridState, listState)
    }
    // Builds the next selection without touching local state. A ticked entry is removed by path.
    // In selectMode the list is replaced, so with a ticked, ticking b gives [b]; otherwise b is
    // appended, giving [a, b].
    val toggle: (FileSelectorEntryUiModel) -> Unit = { entry ->
        if (entry.selectionRejection == null) {
            val next = when {
                entry.isSelected -> selected.files.filter { it.path != entry.file.path }
                selectMode -> listOf(entry.file)
                else -> selected.files + entry.file
            }
            onSelectedChange(next)
        }
    }
    // Folders are entered rather than ticked; the new path restarts the loading effect above.
    val activate: (FileSelectorEntryUiModel) -> Unit = { entry ->
        if (entry.file.isDirectory) path = entry.file.path else toggle(entry)
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Uses java.io.File's parent; at a root it is null and the path stays put.
            IconButton(
                onClick = { File(path).parent?.let { path = it } },
                modifier = Modifier.testTag("selector-up"),
            ) { Icon(Icons.Default.ArrowUpward, contentDescription = null) }
            FileSelectorChipLabel(path)
        }
        // Shown above the list while the last load has failed.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // Keyed by path, so rows keep their item state when the listing is re-sorted or
            // reloaded. Each row hands the whole entry list, activate, toggle and its own index to
            // FileSelectorEntryItemContent.
            itemsIndexed(entries, key = { _, entry -> entry.file.path }) { index, _ ->
                FileSelectorEntryItemContent(entries, activate, toggle).invoke(this, index)
            }
        }
    }
}
