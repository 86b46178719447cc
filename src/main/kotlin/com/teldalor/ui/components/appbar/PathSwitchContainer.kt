/*
 * Drives the app bar's breadcrumbs. A crumb click rebuilds an absolute path from the root and the
 * crumbs up to the clicked one, then hands it to FileState.updatePath; a dropdown pick hands over
 * the chosen path as it is. The CoroutineScope extensions pass their receiver scope to the open
 * and select actions. PathSwitchContainer draws one crumb: its name button, plus a menu that reads
 * the folders in nowPath only while it is open.
 */
package com.teldalor.ui.components.appbar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.PathInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.ui.state.file.FileState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * Joins [items] onto [base] with [separator]: ("/home", ["a", "b"], "/") gives "/home/a/b".
 */
fun buildPath(base: String, items: List<String>, separator: String): String {
    // With no crumbs the root itself is the path, and no separator is added.
    if (items.isEmpty()) return base
    // Trailing separator characters are trimmed, so a root such as "/" gives no doubled separator:
    // ("/", ["a"], "/") gives "" + "/" + "a" = "/a".
    val head = base.trimEnd(*separator.toCharArray())
    return head + separator + items.joinToString(separator)
}

/**
 * Opens the crumb [index]: the root joined with crumbs zero through [index].
 */
suspend fun openPathCoroutine(
    paths: List<String>,
    index: Int,
    pathSeparator: String,
    fileState: FileState,
    deskTypeState: androidx.compose.runtime.State<DiskBase?>,
    rootPathState: androidx.compose.runtime.State<PathInfo?>,
) {
    // With no disk or no root there is nothing to build from, so the click is dropped.
    if (deskTypeState.value == null) return
    val root = rootPathState.value ?: return
    // subList's end is exclusive, so index + 1 keeps the clicked crumb: crumbs [a, b, c] with
    // index 1 open root/a/b. The index must be below paths.size, or subList throws.
    fileState.updatePath(buildPath(root.path, paths.subList(0, index + 1), pathSeparator))
}

/**
 * Opens [selectedPath], a folder picked from a crumb's dropdown.
 */
suspend fun selectPathCoroutine(fileState: FileState, selectedPath: String) {
    fileState.updatePath(selectedPath)
}

/**
 * A crumb was clicked: opens it.
 */
fun CoroutineScope.pathSwitchOnStartOs(
    paths: List<String>,
    index: Int,
    pathSeparator: String,
    fileState: FileState,
    deskType: androidx.compose.runtime.State<DiskBase?>,
    rootPath: androidx.compose.runtime.State<PathInfo?>,
) {
    AppBarPathOpenAction(this, paths, index, pathSeparator, fileState, deskType, rootPath).invoke()
}

/**
 * A folder was picked from a crumb's dropdown: opens it.
 */
fun CoroutineScope.pathSwitchOnDragEnd(fileState: FileState, path: String) {
    AppBarPathSelectHandler(this, fileState).invoke(path)
}

/**
 * One breadcrumb: its name opens it; the arrow beside it lists the folders in [nowPath] (the
 * crumb's parent, hidden ones only when [isHideFile]) and the bookmarks, and picking one opens
 * it. [onClickOs] shows [nowPath] in the system's file manager.
 */
@Composable
fun PathSwitchContainer(
    nowPathName: String,
    nowPath: String,
    isHideFile: Boolean,
    latestBookmarksList: List<DrawerBookmark>,
    onClickOs: (String) -> Unit,
    onStartPathChange: () -> Unit,
    onDragEnd: (String) -> Unit,
) {
    // FileState is resolved from Koin and is used here only for the folder lookup.
    val fileState = koinInject<FileState>()
    var expanded by remember { mutableStateOf(false) }
    // Keyed on nowPath, so moving to another folder drops the old list instead of showing stale
    // folders.
    var uiState by remember(nowPath) { mutableStateOf(PathSwitchDropdownUiState(emptyList())) }
    // Reruns when the menu opens, the path changes or the hidden-file flag flips. While the menu
    // is closed it returns at once, so folders are read only on demand and are read again on each
    // opening.
    LaunchedEffect(expanded, nowPath, isHideFile) {
        if (!expanded) return@LaunchedEffect
        // A failed lookup gives an empty list, leaving only Open and the bookmarks. The filter
        // keeps only directories, and keeps hidden ones only when isHideFile is true.
        val folders = FileAndFolderLookup(fileState)(nowPath).getOrDefault(emptyList())
            .filter { it.isDirectory && (isHideFile || !it.isHidden) }
            .sortedBy { it.name.lowercase() }
        // Assigning uiState recomposes the open menu with the folder items, which are sorted
        // case-insensitively.
        uiState = PathSwitchDropdownUiState(folders.map { PathSwitchDropdownItem(it.name, it.path) })
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box {
            // The tag carries the crumb name, so each crumb's menu button can be found on its own.
            IconButton(onClick = { expanded = true }, modifier = Modifier.testTag("crumb-menu:$nowPathName")) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
            // Capped at 480 dp, so a folder with many subfolders scrolls inside the menu.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.heightIn(max = 480.dp),
            ) {
                // The first item always passes nowPath to onClickOs, after closing the menu.
                DropdownMenuItem(
                    text = { Text(AppStrings.ui_open) },
                    leadingIcon = { Icon(Icons.Default.OpenInNew, contentDescription = null) },
                    onClick = {
                        expanded = false
                        onClickOs(nowPath)
                    },
                )
                // Separates the Open action from the folder entries.
                HorizontalDivider()
                // Each folder item closes the menu, then passes the folder's full path to
                // onDragEnd.
                uiState.items.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.name) },
                        leadingIcon = { AppBarPathIcon() },
                        onClick = {
                            expanded = false
                            onDragEnd(item.path)
                        },
                    )
                }
                // Bookmarks get a divider and a section of their own only when there are any, so
                // an empty list adds no stray divider.
                if (latestBookmarksList.isNotEmpty()) {
                    HorizontalDivider()
                    latestBookmarksList.forEach { bookmark ->
                        DropdownMenuItem(
                            text = { Text(bookmark.name) },
                            leadingIcon = { Icon(Icons.Default.Bookmark, contentDescription = null) },
                            onClick = {
                                expanded = false
                                onDragEnd(bookmark.path)
                            },
                        )
                    }
                }
            }
        }
        // The name button only calls onStartPathChange; the caller binds that to the crumb it
        // opens.
        TextButton(onClick = onStartPathChange, modifier = Modifier.testTag("crumb:$nowPathName")) {
            Text(nowPathName)
        }
    }
}
