/*
 * Assembles the home file browser from shared states taken from Koin and a few local dialog flags.
 * Disk, path, view mode, drawer, paste marks and the open-file info are collected as Compose
 * state, so the bars and dialogs follow them; the ticked entries live in HomeState's checked list,
 * which the selection bar reads and changes directly. Actions that do work (paste, delete,
 * favorite, create, clipboard paste) run as small job objects launched in the screen's coroutine
 * scope. On entry it focuses the screen so Ctrl+V is caught and loads filters, favorites and
 * bookmarks; the listing is fetched only when it is empty.
 */
package com.teldalor.ui.screen.main

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.clipboard.ClipboardTextPasteBus
import com.teldalor.clipboard.readClipboardContent
import com.teldalor.ui.components.dialog.FileInfoDialog
import com.teldalor.ui.components.dialog.FileType
import com.teldalor.ui.components.dialog.RenameFileDialog
import com.teldalor.ui.components.dialog.SearchDialog
import com.teldalor.ui.components.dialog.TextFieldDialog
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.screen.file.FilePathBar
import com.teldalor.ui.screen.file.FileScreen
import com.teldalor.ui.screen.file.FileToolRow
import com.teldalor.ui.state.file.FileBookmarkState
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileFilterState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import com.teldalor.resumeRefresh
import com.teldalor.shouldRefreshFileScreenOnResume
import com.teldalor.ui.effects.OnAppResumeEffect
import com.teldalor.ui.state.main.DrawerState
import com.teldalor.ui.state.main.MainState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.components.buttons.DiskSwitchButton
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import strings.AppStrings

/**
 * The root of the home stack: the file browser of the current disk, with the drawer button,
 * breadcrumbs and tool row over the listing, the selection bar under it (its count opens the
 * ticked entries; it marks them to copy or move, pastes the marked ones into the current folder and
 * deletes them after the snackbar's confirmation), a button to create a folder or a file, the
 * properties and rename dialogs, and Ctrl+V to paste files from the system clipboard. The listing is a grid or a list after the page
 * setting ([DrawerState.fileGridView]); it is reloaded when the window becomes active again.
 */
object HomeScreen : AppScreenRoute {

    @Composable
    override fun Content() {
        val fileState = koinInject<FileState>()
        val homeState = koinInject<HomeState>()
        val fileFavoriteState = koinInject<FileFavoriteState>()
        val fileFilterState = koinInject<FileFilterState>()
        val fileBookmarkState = koinInject<FileBookmarkState>()
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        val mainState = koinInject<MainState>()
        // Kept as a State, not read here, and passed on to FileScreen, which reads the
        // grid-or-list choice itself.
        val isFileGridView = koinInject<DrawerState>().fileGridView.collectAsState()
        val isExpandDrawer by mainState.isExpandDrawer.collectAsState()
        val networkState = koinInject<NetworkState>()
        val deviceState = koinInject<DeviceState>()
        val deskType by fileState.deskType.collectAsState()
        // The guard is checked first, and desk, path and the set of listed paths are read before
        // launching, so the refresh gets the values from the moment the window became active.
        OnAppResumeEffect {
            if (shouldRefreshFileScreenOnResume(false, mainState.currentRoute, fileState.isLoading.value)) {
                val desk = fileState.deskType.value
                val path = fileState.path.value
                // A set of the paths now listed, for the refresh to compare against.
                val visible = fileState.fileAndFolder.map { it.path }.toSet()
                scope.launch { resumeRefresh(false, fileState, mainState, desk, path, visible) }
            }
        }
        // viewFile and fileInfo together decide whether the single-file info dialog is shown.
        val viewFile by homeState.viewFile.collectAsState()
        val fileInfo by homeState.fileInfo.collectAsState()
        // Null means no create dialog; FOLDER or FILE opens the name dialog for that type.
        var createType by remember { mutableStateOf<FileType?>(null) }
        var createMenu by remember { mutableStateOf(false) }
        var searching by remember { mutableStateOf(false) }
        var selectionInfo by remember { mutableStateOf(false) }
        // A MutableState rather than a delegate, because the sheet gets the state itself and can
        // close itself.
        val showSelectedFilesSheet = remember { mutableStateOf(false) }
        // HomeState owns this list; select-all, the bottom bar and the info dialog all read or
        // change the same instance.
        val checked = homeState.checkedFileSimpleInfo
        val pathState = fileState.path.collectAsState()
        val isPasteCopyFile = homeState.isPasteCopyFile.collectAsState()
        val isPasteMoveFile = homeState.isPasteMoveFile.collectAsState()
        val pasteFromClipboard = ClipboardPasteReference(koinInject())
        val focusRequester = remember { FocusRequester() }
        // The key is a remembered instance, so this runs once per entry into composition. Focus is
        // requested before the feedback collection starts, so focus does not wait on it, and the
        // screen has focus so the key handler below sees Ctrl+V.
        LaunchedEffect(snackbarHostState) {
            focusRequester.requestFocus()
            collectClipboardFeedback(snackbarHostState)
        }

        // Runs once per entry. Filters, favorites and bookmarks load in this order; the listing is
        // fetched only when empty, so coming back keeps the listing already loaded.
        LaunchedEffect(Unit) {
            fileFilterState.load()
            fileFavoriteState.sync()
            fileBookmarkState.load()
            if (fileState.fileAndFolder.isEmpty()) fileState.updateFileAndFolder()
        }

        AppScaffold(
            // Ctrl+V pastes the files copied to the system clipboard into the current folder; copied
            // text (a path, a link) goes to the clipboard chooser through the paste bus.
            modifier = Modifier.focusRequester(focusRequester).focusable().onPreviewKeyEvent { event ->
                val isPaste = event.type == KeyEventType.KeyDown && event.isCtrlPressed && event.key == Key.V
                // Reading the clipboard is done in a coroutine, so the key handler returns at
                // once.
                if (isPaste) scope.launch {
                    val content = readClipboardContent()
                    // Text only goes to the text chooser: for example a copied path gives texts
                    // ["/a/b"] and no file paths, so it is published. Null content, content with
                    // file paths, or only blank text goes to the file paste.
                    if (content != null && content.filePaths.isEmpty() && content.texts.any { it.isNotBlank() }) {
                        ClipboardPublisher(ClipboardTextPasteBus)(content)
                    } else {
                        pasteFromClipboard(fileState::prepareClipboardFilePaste)
                    }
                }
                // Returning true consumes only Ctrl+V; every other key event goes on to the
                // children.
                isPaste
            },
            topBar = {
                Column(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Flips the drawer; the icon's description follows the collected state.
                        IconButton(onClick = { mainState.updateExpandDrawer(!isExpandDrawer) }, modifier = Modifier.testTag("drawer-toggle")) {
                            Icon(Icons.Default.Menu, contentDescription = if (isExpandDrawer) AppStrings.ui_close_drawer else AppStrings.ui_open_drawer)
                        }
                        // Devices and shares join the switch with their areas.
                        DiskSwitchButton(
                            deskType = deskType,
                            deviceItems = deviceState.devices.toList(),
                            shareItems = emptyList(),
                            connectedNetworkItems = networkState.connectedEntries.map { it.network },
                            onSelectDesk = fileState::updateDesk,
                        )
                        // The path bar takes the width left over after the drawer button and the
                        // disk switch.
                        FilePathBar(Modifier.weight(1f))
                    }
                    FileToolRow(onSearch = { searching = true })
                }
            },
            bottomBar = {
                if (checked.isNotEmpty()) {
                    // The whole bar exists only while at least one entry is ticked.
                    BottomAppBar(modifier = Modifier.testTag("selection-bar")) {
                        TextButton(onClick = { showSelectedFilesSheet.value = true }, modifier = Modifier.testTag("selection-count")) {
                            // The count is formatted into the selected-count string as text.
                            Text(AppStrings.ui_selected_arg0.format(checked.size.toString()))
                        }
                        // Replaces the selection with the entries that pass the current file-type
                        // filter; clearing first means no entry is added twice.
                        IconButton(onClick = {
                            val visible = fileState.visibleFiles(fileState.fileAndFolder.toList(), fileFilterState.filterFileTypes.toList())
                            checked.clear()
                            checked.addAll(visible)
                        }) { Icon(Icons.Default.SelectAll, contentDescription = AppStrings.ui_select_all) }
                        // Marks the ticked entries to be copied; the paste button below appears
                        // once a copy or move is pending.
                        IconButton(onClick = { homeState.copyFile() }, modifier = Modifier.testTag("selection-copy")) {
                            Icon(Icons.Default.ContentCopy, contentDescription = AppStrings.ui_copy)
                        }
                        // Marks the ticked entries to be moved instead.
                        IconButton(onClick = { homeState.moveFile() }, modifier = Modifier.testTag("selection-move")) {
                            Icon(Icons.Default.DriveFileMove, contentDescription = AppStrings.ui_move)
                        }
                        // Paste is offered only while a copy or a move is pending.
                        if (isPasteCopyFile.value || isPasteMoveFile.value) {
                            // The job gets the State objects, not their values, so it reads the
                            // mode and the folder when it runs.
                            IconButton(onClick = {
                                scope.launch { HomeBottomBarPasteJob(fileState, homeState, isPasteCopyFile, pathState, isPasteMoveFile)() }
                            }, modifier = Modifier.testTag("selection-paste")) {
                                Icon(Icons.Default.ContentPaste, contentDescription = AppStrings.ui_paste)
                            }
                        }
                        // The selection is copied before launching, so ticking or unticking while
                        // the confirmation waits does not change what gets deleted.
                        IconButton(onClick = {
                            val snapshot = checked.toList()
                            scope.launch { HomeBottomBarDeleteJob(snackbarHostState, snapshot, fileState, homeState)() }
                        }, modifier = Modifier.testTag("selection-delete")) {
                            Icon(Icons.Default.Delete, contentDescription = AppStrings.ui_delete)
                        }
                        // The same snapshot rule as delete: the favorites get the entries ticked
                        // at the click.
                        IconButton(onClick = {
                            val snapshot = checked.toList()
                            scope.launch { HomeBottomBarFavoriteJob(fileFavoriteState, snapshot)() }
                        }, modifier = Modifier.testTag("selection-favorite")) {
                            Icon(Icons.Default.Star, contentDescription = AppStrings.ui_favorite)
                        }
                        // Opens the info dialog for the whole selection, shown at the end of
                        // Content.
                        IconButton(onClick = { selectionInfo = true }, modifier = Modifier.testTag("selection-info")) {
                            Icon(Icons.Default.Info, contentDescription = AppStrings.ui_file_information)
                        }
                        // Cancels both pending modes as well as the selection, so no paste can
                        // follow.
                        IconButton(onClick = {
                            homeState.cancelCopyFile()
                            homeState.cancelMoveFile()
                            homeState.clearCheckedFiles()
                        }) {
                            Icon(Icons.Default.Close, contentDescription = AppStrings.ui_cancel)
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = {
                Box {
                    // Opens the create menu; the menu is in the same Box so it opens at the
                    // button.
                    FloatingActionButton(onClick = { createMenu = true }, modifier = Modifier.testTag("create")) {
                        Icon(Icons.Default.Add, contentDescription = AppStrings.ui_add)
                    }
                    DropdownMenu(expanded = createMenu, onDismissRequest = { createMenu = false }) {
                        DropdownMenuItem(
                            text = { Text(AppStrings.ui_new_folder) },
                            leadingIcon = { Icon(Icons.Default.CreateNewFolder, contentDescription = null) },
                            onClick = { createMenu = false; createType = FileType.FOLDER },
                        )
                        // Same as above, for a file.
                        DropdownMenuItem(
                            text = { Text(AppStrings.ui_new_file) },
                            leadingIcon = { Icon(Icons.Default.NoteAdd, contentDescription = null) },
                            onClick = { createMenu = false; createType = FileType.FILE },
                        )
                    }
                }
            },
        ) { padding ->
            FileScreen(
                isFileGridView = isFileGridView,
                snackbarHostState = snackbarHostState,
                modifier = Modifier.padding(padding),
            )
        }

        // The type is captured here, so the job creates the kind chosen even though createType is
        // reset first. An empty name closes the dialog without creating anything.
        createType?.let { type ->
            TextFieldDialog(
                title = if (type == FileType.FOLDER) AppStrings.ui_new_folder else AppStrings.ui_new_file,
                label = AppStrings.ui_name,
                onDismissRequest = { name ->
                    createType = null
                    if (name.isEmpty()) return@TextFieldDialog
                    scope.launch {
                        // Gets the path State, so the folder is read when the job runs.
                        FileCreationLoader(type, fileState, name, pathState, snackbarHostState)()
                    }
                },
            )
        }
        // The dialog shows only while searching is true.
        if (searching) {
            // The draft is remembered inside the if, so each time the dialog opens it starts again
            // from the current search text. Searching saves the trimmed draft; onDismiss only
            // closes, while onDismissRequest closes and clears the search text.
            var draft by remember { mutableStateOf(fileState.searchText.value) }
            SearchDialog(
                title = AppStrings.ui_search,
                searchText = draft,
                onValueChange = { draft = it },
                onSearch = {
                    searching = false
                    fileState.updateSearchText(draft.trim())
                },
                onDismiss = { searching = false },
                hint = AppStrings.ui_enter_file_name,
                dismissLabel = AppStrings.ui_reset,
                onDismissRequest = {
                    searching = false
                    fileState.updateSearchText("")
                },
            )
        }
        // fileInfo is a delegated property and cannot be smart-cast, so !! is used; the null check
        // in the same condition covers it. Closing resets both values.
        if (viewFile && fileInfo != null) {
            FileInfoDialog(listOf(fileInfo!!)) {
                homeState.updateViewFile(false)
                homeState.updateFileInfo(null)
            }
        }
        RenameFileDialog(snackbarHostState)
        if (showSelectedFilesSheet.value) {
            // The sheet gets the flag and clears it itself to close.
            SelectedFilesSheet(homeState, fileFavoriteState, snackbarHostState, showSelectedFilesSheet)
        }
        if (selectionInfo) {
            // Shows the entries ticked when the dialog was composed; closing only clears the flag
            // and keeps the selection.
            FileInfoDialog(checked.toList()) { selectionInfo = false }
        }
    }
}
