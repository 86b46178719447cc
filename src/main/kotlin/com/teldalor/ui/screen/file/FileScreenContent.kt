/*
 * Shows the current folder: breadcrumbs, the filter and sort row, and the listing itself. All
 * three take their shared state objects from Koin. They read StateFlows and send changes back
 * through FileState and HomeState methods. FileScreen computes the visible entries and keeps one
 * grid state per disk and path, saving and restoring the scroll position through FileState. It
 * hands each entry to FileEntryCell together with screen-wide shared objects: one thumbnail
 * loader, one menuTargetKey (so only the cell whose key it holds builds a menu) and one
 * storageDialog slot. For network and device files, OpenNetworkFileAction fetches a local copy
 * before the editor opens it.
 */
package com.teldalor.ui.screen.file

import com.teldalor.ui.navigation.LocalAppNavigator
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldalor.data.file.FileProtocol
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.DiskBase
import com.teldalor.data.main.DiskMenuPermission
import com.teldalor.ignore.IgnoreFileMenuItem
import com.teldalor.ui.components.appbar.AppBarPathItemContent
import com.teldalor.ui.components.buttons.buildFileFilterButtonGroupUiState
import com.teldalor.ui.components.dialog.StorageDetailsDialogContainer
import com.teldalor.ui.components.dialog.StorageDetailsMode
import com.teldalor.ui.components.file.FileCard
import com.teldalor.ui.components.file.FileGridCard
import com.teldalor.ui.components.file.FileMenu
import com.teldalor.ui.components.file.fileDragSource
import com.teldalor.ui.components.file.fileDropTarget
import com.teldalor.ui.state.file.FileDropEndpoint
import com.teldalor.ui.state.file.FileBookmarkState
import com.teldalor.ui.state.file.FileFavoriteState
import com.teldalor.ui.state.file.FileFilterState
import com.teldalor.ui.state.file.FileRecentState
import com.teldalor.ui.state.file.FileScrollLocation
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.HomeState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.thumbnail.DefaultFileThumbnailLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import com.teldalor.ui.components.showLatestSnackbar
import strings.AppStrings

/**
 * The breadcrumbs of the current folder: one crumb per folder below the disk's root.
 */
@Composable
fun FilePathBar(modifier: Modifier = Modifier) {
    val fileState = koinInject<FileState>()
    val fileBookmarkState = koinInject<FileBookmarkState>()
    val scope = rememberCoroutineScope()
    // deskType and isHideFile below are kept as State objects, not delegated, because they are
    // passed on as State to AppBarPathItemContent.
    val path by fileState.path.collectAsState()
    val deskType = fileState.deskType.collectAsState()
    val isHideFile = fileState.isHideFile.collectAsState()
    // A fresh MutableState is made whenever the path or disk type changes, so rootPathInfo() is
    // read again after every navigation.
    val rootPath = remember(path, deskType.value) { mutableStateOf(fileState.rootPathInfo()) }
    val separator = deskType.value.pathSeparator
    val crumbs = remember(path, rootPath.value) {
        // Example: path "/root/a/b", root "/root" and separator "/" give "/a/b", then ["", "a",
        // "b"], then two crumbs, "a" and "b". When the path equals the root, there are no crumbs
        // and the row is empty. When the path does not start with the root, removePrefix leaves it
        // whole.
        path.removePrefix(rootPath.value.path).split(separator).filter { it.isNotEmpty() }
    }
    LazyRow(modifier = modifier.testTag("path-bar"), verticalAlignment = Alignment.CenterVertically) {
        // Both items and paths get the same crumb list. The index alone picks which crumb this
        // item draws.
        items(crumbs.size) { index ->
            val content = AppBarPathItemContent(
                items = crumbs,
                paths = crumbs,
                pathSeparator = separator,
                fileBookmarkState = fileBookmarkState,
                fileState = fileState,
                scope = scope,
                deskType = deskType,
                rootPath = rootPath,
                isHideFile = isHideFile,
            )
            with(content) { invoke(index) }
        }
    }
}

/**
 * The chips, search and sort row over the listing.
 */
@Composable
fun FileToolRow(onSearch: () -> Unit, modifier: Modifier = Modifier) {
    val fileState = koinInject<FileState>()
    val fileFilterState = koinInject<FileFilterState>()
    val sort by fileState.sortType.collectAsState()
    val isHideFile by fileState.isHideFile.collectAsState()
    val picked by fileState.filterTypes.collectAsState()
    val ignored by fileState.ignoredTypes.collectAsState()
    val searchText by fileState.searchText.collectAsState()
    // The chip group and the ignore menu are both built from this one copy, so they list the same
    // types in the same order.
    val filters = fileFilterState.filterFileTypes.toList()
    // The UiState is rebuilt on every recomposition from the collected flows. isSortFilled is
    // always false from here.
    val uiState = FileFilterButtonsUiState(
        groupState = buildFileFilterButtonGroupUiState(fileState.fileAndFolder.toList(), filters, picked, isHideFile),
        sort = sort,
        isHideFile = isHideFile,
        searchText = searchText,
        isSortFilled = false,
        ignoreItems = filters.map { IgnoreFileMenuItem(it.type.name, it.type.name in ignored) },
    )
    // Every callback is a method reference into FileState, so each change lands in its flows, and
    // collecting those flows recomposes this row.
    FileFilterButtons(
        uiState = uiState,
        onCheckedFileFilterTypeChange = fileState::updateFilterType,
        onUpdateSort = fileState::updateSortType,
        onHideFileChange = fileState::updateHideFile,
        onIgnoreFileToggle = fileState::toggleIgnoredType,
        onSearch = onSearch,
        modifier = modifier,
    )
}

/**
 * The listing of the current folder as a grid or a list ([isFileGridView]): entries as
 * [FileState.visibleFiles] gives them, thumbnails for the pictures on screen, stars for
 * favourites, the item menu of one entry at a time, and the scroll position kept per folder.
 */
@Composable
fun FileScreen(
    isFileGridView: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(8.dp),
) {
    val fileState = koinInject<FileState>()
    val homeState = koinInject<HomeState>()
    val fileRecentState = koinInject<FileRecentState>()
    val fileFavoriteState = koinInject<FileFavoriteState>()
    val fileFilterState = koinInject<FileFilterState>()
    val scope = rememberCoroutineScope()
    val path by fileState.path.collectAsState()
    val deskTypeState = fileState.deskType.collectAsState()
    val deskType by deskTypeState
    val isPasteCopyFile = homeState.isPasteCopyFile.collectAsState()
    val isPasteMoveFile = homeState.isPasteMoveFile.collectAsState()
    val isLoading by fileState.isLoading.collectAsState()
    val loadError by fileState.loadError.collectAsState()
    val sort by fileState.sortType.collectAsState()
    val isHideFile by fileState.isHideFile.collectAsState()
    val picked by fileState.filterTypes.collectAsState()
    val ignored by fileState.ignoredTypes.collectAsState()
    val searchText by fileState.searchText.collectAsState()
    val filerKey by fileFilterState.filerKey.collectAsState()
    val currentFavorites = fileFavoriteState.currentFavorites.collectAsState()
    val highlightPath by homeState.highlightPath.collectAsState()
    // A fresh copy on each recomposition. remember compares its keys with equals, which for lists
    // compares contents, so an equal copy does not recompute the entries.
    val all = fileState.fileAndFolder.toList()
    // The filter definitions themselves are not a key, only filerKey is, so a change to
    // filterFileTypes shows here once filerKey changes.
    val entries = remember(all, sort, isHideFile, picked, ignored, searchText, filerKey) {
        fileState.visibleFiles(all, fileFilterState.filterFileTypes.toList(), sort, isHideFile, picked, ignored, searchText)
            .map { FileListEntry(it) }
    }
    // Checked files are mapped through FileListEntry, so selection is compared by the same
    // operationKey the grid uses as its item key. One checked file is enough to enter selection
    // mode.
    val selectedKeys = homeState.checkedFileSimpleInfo.map { FileListEntry(it).operationKey }.toSet()
    val isSelectionMode = selectedKeys.isNotEmpty()
    // Holds the operationKey of the entry whose menu is open. Being a single value, it lets at
    // most one cell build a menu.
    val menuTargetKey = remember { mutableStateOf<String?>(null) }
    // The file and list (versions or shares) of the storage details dialog, opened from the item menu.
    val storageDialog = remember { mutableStateOf<Pair<FileSimpleInfo, StorageDetailsMode>?>(null) }
    val networkState = koinInject<NetworkState>()
    // One loader serves all cells for the life of this composable. Its disposal is tied to
    // ThumbnailLoaderDisposable's result.
    val thumbnailLoader = remember { DefaultFileThumbnailLoader() }
    DisposableEffect(thumbnailLoader) { ThumbnailLoaderDisposable(thumbnailLoader) }

    // One location per disk name and folder path. Entering another folder gives a new location,
    // and with it a new grid state.
    val scrollLocation = remember(deskType, path) { FileScrollLocation(deskType.name, path) }
    val lazyGridState = remember(scrollLocation) {
        val saved = fileState.scrollPosition(scrollLocation)
        // The saved pair is used as the first visible item index and its pixel offset. With
        // nothing saved, the grid starts at item 0, offset 0.
        androidx.compose.foundation.lazy.grid.LazyGridState(saved?.first ?: 0, saved?.second ?: 0)
    }
    // Starts true afresh for each location and is shared with ScrollRestoreDisposable.
    val isScrollRestored = remember(scrollLocation) { mutableStateOf(true) }
    DisposableEffect(scrollLocation, lazyGridState) {
        ScrollRestoreDisposable(fileState, scrollLocation, lazyGridState, isScrollRestored)
    }
    LaunchedEffect(scrollLocation, lazyGridState) {
        // distinctUntilChanged passes each start or stop of scrolling once. The effect restarts
        // per location, so the collector and its BooleanRef are new for each folder.
        snapshotFlow { lazyGridState.isScrollInProgress }.distinctUntilChanged()
            .collect(ScrollLocationCollector(kotlin.jvm.internal.Ref.BooleanRef(), fileState, scrollLocation, lazyGridState, menuTargetKey))
    }
    // A rename or a filter change bumps the filter key: the folder is read again.
    LaunchedEffect(fileFilterState) { fileFilterState.filerKey.drop(1).collect { fileState.updateFileAndFolder() } }
    // Re-runs when the list changes too, for example after a sort, so the highlighted file is
    // scrolled into view again at its new index.
    LaunchedEffect(highlightPath, entries) {
        val index = entries.indexOfFirst { it.file.path == highlightPath }
        // indexOfFirst gives -1 when the highlighted path is not among the visible entries
        // (filtered out, hidden or absent), and then no scroll happens.
        if (index >= 0) lazyGridState.scrollToItem(index)
    }
    val thumbnailLoadRange by remember(lazyGridState) {
        // derivedStateOf notifies readers only when the range itself changes, not on every
        // scrolled pixel. Example: items 4 to 11 on screen give 4..11, and only those indices may
        // load thumbnails.
        derivedStateOf {
            val visible = lazyGridState.layoutInfo.visibleItemsInfo
            if (visible.isEmpty()) null else visible.first().index..visible.last().index
        }
    }

    Box(modifier.fillMaxSize()) {
        when {
            // Order matters. The spinner shows only while loading with nothing to show, so a
            // reload keeps the old list on screen. A load error is shown only when the spinner is
            // not.
            isLoading && entries.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            // The error replaces the grid entirely while loadError is non-null.
            loadError != null -> Text(loadError ?: "", color = MaterialTheme.colorScheme.error, modifier = Modifier.align(Alignment.Center))
            else -> LazyVerticalGrid(
                columns = if (isFileGridView.value) GridCells.Adaptive(120.dp) else GridCells.Fixed(1),
                state = lazyGridState,
                contentPadding = contentPadding,
                modifier = Modifier.fillMaxSize().testTag("file-list"),
            ) {
                // Keys must be unique among entries, as lazy grids require. All cells share one
                // content type, so a composed cell can be reused for any entry. Grid mode uses
                // Adaptive(120.dp): 600dp minus 16dp of padding leaves 584dp, which fits 4
                // columns.
                itemsIndexed(entries, key = { _, entry -> entry.operationKey }, contentType = { _, _ -> FileListContentType }) { index, entry ->
                    FileEntryCell(
                        entry = entry,
                        isSelected = entry.operationKey in selectedKeys,
                        isSelectionMode = isSelectionMode,
                        isFavorite = entry.file.path in currentFavorites.value,
                        highlighted = entry.file.path == highlightPath,
                        // Thumbnails are read from local files only.
                        loadThumbnail = thumbnailLoadRange?.contains(index) == true && !isSelectionMode && entry.file.protocol == FileProtocol.Local,
                        isFileGridView = isFileGridView.value,
                        menuTargetKey = menuTargetKey,
                        scope = scope,
                        fileState = fileState,
                        homeState = homeState,
                        fileRecentState = fileRecentState,
                        fileFavoriteState = fileFavoriteState,
                        thumbnailLoader = thumbnailLoader,
                        snackbarHostState = snackbarHostState,
                        deskTypeState = deskTypeState,
                        isPasteCopyFile = isPasteCopyFile,
                        isPasteMoveFile = isPasteMoveFile,
                        networkState = networkState,
                        storageDialog = storageDialog,
                    )
                }
            }
        }
    }
    // The dialog is composed only while a network with the file's protocolId exists. Dismissing
    // clears the slot.
    storageDialog.value?.let { (file, mode) ->
        networkState.networks.firstOrNull { it.protocolId == file.protocolId }?.let { network ->
            StorageDetailsDialogContainer(file = file, network = network, mode = mode, onDismiss = { storageDialog.value = null })
        }
    }
}

/**
 * Draws one entry as a grid or list card with drag and drop wired in. It builds the item menu only
 * for the entry whose operationKey equals menuTargetKey, so every other cell passes a null menu.
 */
@Composable
private fun LazyGridItemScope.FileEntryCell(
    entry: FileListEntry,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    isFavorite: Boolean,
    highlighted: Boolean,
    loadThumbnail: Boolean,
    isFileGridView: Boolean,
    menuTargetKey: MutableState<String?>,
    scope: CoroutineScope,
    fileState: FileState,
    homeState: HomeState,
    fileRecentState: FileRecentState,
    fileFavoriteState: FileFavoriteState,
    thumbnailLoader: DefaultFileThumbnailLoader,
    snackbarHostState: SnackbarHostState,
    deskTypeState: State<DiskBase>,
    isPasteCopyFile: State<Boolean>,
    isPasteMoveFile: State<Boolean>,
    networkState: NetworkState,
    storageDialog: MutableState<Pair<FileSimpleInfo, StorageDetailsMode>?>,
) {
    val file: FileSimpleInfo = entry.file
    // Versions and shares are offered on the files of a cloud storage; versions not on folders.
    val isCloudFile = networkState.networks.any { network ->
        network.protocolId == file.protocolId && network.protocol in setOf("GoogleDrive", "Dropbox", "Nextcloud", "Seafile")
    }
    // A new default permission on each composition. The same object gates the long-press menu
    // through read and goes to FileMenu and the editor actions.
    val permission = DiskMenuPermission()
    val toggleSelection = remember(homeState, file) { ToggleSelectionAction(homeState, file, entry.operationKey) }
    // Rebuilt when isSelectionMode flips, so the click action always holds the current mode along
    // with the selection toggle.
    val onClick = remember(isSelectionMode, file, scope) {
        OnClickAction(isSelectionMode, file, toggleSelection, scope, fileRecentState, fileState, homeState)
    }
    // Takes this entry's key and the shared menuTargetKey, which decides which cell composes a
    // menu.
    val onMenuRequest = remember(entry.operationKey) { OnMenuRequestAction(entry.operationKey, menuTargetKey) }
    val navigator = LocalAppNavigator.current
    // The lambda is only created for the target entry, so FileMenu is composed once on the whole
    // screen at most.
    val menu: (@Composable () -> Unit)? = if (menuTargetKey.value == entry.operationKey) {
        {
            // The card places this content itself, as anchoredMenuContent in the grid or
            // trailingContent in the list, so FileMenu adds no trigger of its own.
            FileMenu(
                permission = permission,
                isFavorite = isFavorite,
                includeTrigger = false,
                onMenuExpandedChange = ClearMenuTargetOnCollapse(entry.operationKey, menuTargetKey),
                // Paste into this folder: offered on a folder outside the marked entries while a copy or move is marked.
                onPasteCopy = if (file.isDirectory && !isSelected && (isPasteCopyFile.value || isPasteMoveFile.value)) {
                    { scope.launch(block = PasteFileAction(homeState, file, isPasteCopyFile, isPasteMoveFile)) }
                } else null,
                onPasteMove = MoveFileAction(homeState, file, isPasteCopyFile, isPasteMoveFile),
                onPasteInPlace = CopyFileAction(homeState, file, isPasteCopyFile, isPasteMoveFile),
                onRemoveCurrent = OnRemoveAction(scope, snackbarHostState, file, homeState, fileState),
                onOpen = when {
                    // When branches are tried in order, so a folder gets no open action whatever
                    // its protocol.
                    file.isDirectory -> null
                    // A network storage's or a device's file is edited in its copy in the cache folder.
                    file.protocol == FileProtocol.Network || file.protocol == FileProtocol.Device -> OpenNetworkFileAction(scope, fileState, file, snackbarHostState) {
                        // The downloaded local copy, not the original entry, is handed to the
                        // editor action, which is invoked at once.
                        OpenFileEditorAction(navigator, it, permission)()
                    }
                    else -> OpenFileEditorAction(navigator, file, permission)
                },
                onInfo = ViewFileInfoAction(homeState, file),
                onToggleFavorite = ToggleFavoriteLauncher(scope, fileFavoriteState, file),
                // Link shares serve local files only.
                onShare = if (file.protocol == FileProtocol.Local) ShareFileAction(koinInject<FileShareState>(), file, navigator) else null,
                onRename = UpdateFileInfoAndRenameAction(homeState, file),
                onStorageDetails = if (isCloudFile && !file.isDirectory) ShowVersionsDialogAction(file, storageDialog) else null,
                onNetworkStorageDetails = if (isCloudFile) ShowSharingDialogAction(file, storageDialog) else null,
                onDeleteCurrent = CopyDestinationAction(this, fileState, file, navigator, deskTypeState, scope, snackbarHostState),
            )
        }
    } else null
    // The dragged files are read through a lambda at drag time, so the drag carries whatever is
    // checked at that moment. Drops go to fileState.dropFiles. Only folders also accept drops, at
    // an endpoint built from their protocol, protocolId and path.
    val dragModifier = Modifier
        // The card itself ticks on a long press, so a stationary long press starts nothing here.
        .fileDragSource(file, { homeState.checkedFileSimpleInfo.toList() }, fileState::dropFiles, onStationaryLongPress = null)
        .then(if (file.isDirectory) Modifier.fileDropTarget(FileDropEndpoint(file.protocol, file.protocolId, file.path)) else Modifier)
    if (isFileGridView) {
        // aspectRatio(0.95f) is width over height, so a 120dp-wide cell is about 126dp tall.
        FileGridCard(
            file = file,
            isSelected = isSelected,
            isSelectionMode = isSelectionMode,
            isFavorite = isFavorite,
            operationStatus = null,
            thumbnailLoader = thumbnailLoader,
            loadThumbnail = loadThumbnail,
            modifier = dragModifier.fillMaxWidth().aspectRatio(0.95f),
            onToggleSelection = toggleSelection,
            onClick = onClick,
            onMenuRequest = onMenuRequest,
            enableLongPressMenu = permission.read,
            highlighted = highlighted,
            anchoredMenuContent = menu,
        )
    } else {
        // The list card takes dragModifier as it is, with no size constraints.
        FileCard(
            file = file,
            isSelected = isSelected,
            isSelectionMode = isSelectionMode,
            isFavorite = isFavorite,
            operationStatus = null,
            thumbnailLoader = thumbnailLoader,
            loadThumbnail = loadThumbnail,
            modifier = dragModifier,
            onToggleSelection = toggleSelection,
            onClick = onClick,
            onMenuRequest = onMenuRequest,
            enableLongPressMenu = permission.read,
            highlighted = highlighted,
            trailingContent = menu,
        )
    }
}

/**
 * Downloads the network storage's [file] into the cache folder and hands the local copy to
 * [open]; a failure shows in the snackbar.
 */
private class OpenNetworkFileAction(
    private val scope: CoroutineScope,
    private val fileState: FileState,
    private val file: FileSimpleInfo,
    private val snackbarHostState: SnackbarHostState,
    private val open: (FileSimpleInfo) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Runs in the screen's coroutine scope so the download does not block composition. On
            // success the copy goes to open. On failure the snackbar names the original path.
            fileState.localCopy(file).onSuccess(open).onFailure {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_cannot_open_file_arg0.format(file.path))
            }
        }
    }
}
