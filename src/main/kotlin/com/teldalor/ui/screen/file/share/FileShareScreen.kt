/*
 * Builds the file sharing screen as a Compose route: Content takes the device, file, share and
 * settings states from Koin, remembers every UI flag as a MutableState, and passes those same
 * objects down so each helper reads and writes them directly. The main pane lists link-share
 * visitors by category and nearby socket devices. Compact windows show them in one column and
 * wider ones in two panes. Choosing a target sets curLinkDevice or curDevice plus fileShareType
 * and opens the bottom sheet; the sheet's effect checks that the files still exist before syncing,
 * and its share button ends in buttonClick. Dropped and incoming files go through
 * fileShareState.incomingFiles and the merge dialog, and fileShareState.files and checkedFiles
 * form the share list that every part edits.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.ListItem
import com.teldalor.share.shareSystemItems
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.seiko.imageloader.model.ImageRequest
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.device.Device
import com.teldalor.service.data.SocketDevice
import com.teldalor.service.http.server.HttpShareFileServer
import com.teldalor.share.SystemShareItem
import com.teldalor.ui.components.dialog.FileShareDeviceLogDialog
import com.teldalor.ui.components.dialog.FileShareMergeDialog
import com.teldalor.ui.components.dialog.FileShareQrCodeDialog
import com.teldalor.ui.components.dialog.FileShareSelectFilesDialog
import com.teldalor.ui.components.drawer.AppDrawerHeader
import com.teldalor.ui.components.fileshare.FileShareLinkCardContainer
import com.teldalor.ui.components.grid.getGridListFabPadding
import com.teldalor.ui.components.model.FileSelectionUiState
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareType
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.file.ShareListDropRegistry
import com.teldalor.ui.state.file.shareListDropTarget
import com.teldalor.ui.state.file.ShareListDropResourceRegistry
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.settings.SettingsState
import com.teldalor.utils.PathUtils
import com.teldalor.utils.SettingsUtils
import com.teldalor.utils.WindowSizeClass
import com.teldalor.utils.calculateGridColumnCount
import com.teldalor.utils.calculateWindowSizeClass
import kotlin.collections.emptyList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.koin.compose.koinInject
import strings.AppStrings

// Reads the navigator, the injected states and the remembered UI state, then lays out the share scaffold.
data object FileShareScreen : AppScreenRoute {
    /**
     * Composes the whole screen. Each MutableState here is created once with remember and passed
     * down as the holder itself, not its value, so a write in any helper or callback recomposes
     * whoever reads it. Effects are keyed so they restart only when their inputs change: the drop
     * receiver when fileShareState changes, the share-list handler when the list content or either
     * auto-update flag changes, and the merge step when incomingFiles changes.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        // Coroutines started from click callbacks use this scope, which Compose cancels when
        // Content leaves the composition, so work launched on it ends with the screen.
        val scope = rememberCoroutineScope()

        // The four states come from Koin; the flags remembered below are the only state this
        // screen creates itself.
        val deviceState = koinInject<DeviceState>()
        val fileState = koinInject<FileState>()
        val fileShareState = koinInject<FileShareState>()
        val settingsState = koinInject<SettingsState>()
        // Remembering the lambda with fileShareState as its key keeps one instance per state
        // object. The DisposableEffect below uses that instance both as its key and as the
        // argument to unregister, so a lambda rebuilt on each recomposition would be unregistered
        // and registered again on every pass.
        val shareListDropReceiver =
            remember(fileShareState) {
                { droppedFiles: List<FileSimpleInfo> ->
                    onFilesDropped(
                        fileShareState = fileShareState,
                        droppedFiles = droppedFiles
                    )
                }
            }

        // Registers the receiver while this screen is composed; onDispose removes it when the
        // screen leaves or when the receiver instance changes, so drops are never handed to a
        // disposed screen.
        DisposableEffect(shareListDropReceiver) {
            shareListDropEffect(
                shareListDropReceiver = shareListDropReceiver,
                fileShareState = fileShareState,
                effect = this
            )
        }

        // Starts as an empty list, so the link cards render with no local addresses until the
        // producer block, running in its own coroutine, sets a value.
        val localIpList =
            produceState(
                initialValue = emptyList<String>()
            ) {
                loadLocalIpAddresses()
            }
        // Holds a batch of incoming files while the merge dialog waits for a choice; null means
        // nothing is pending. Append, replace and dismiss all reset it to null along with
        // showFileMergeDialog.
        val pendingIncomingFiles = remember { mutableStateOf<List<FileSimpleInfo>?>(null) }
        val showFileMergeDialog = remember { mutableStateOf(false) }
        // Both are the SnapshotStateList objects owned by fileShareState, not copies, so the top
        // bar badge, the sheet and the selection helpers all edit and observe the same lists.
        val files = fileShareState.files
        val checkedFiles = fileShareState.checkedFiles
        val autoUpdateLinkShareFilesState =
            settingsState.easyFileShareAutoUpdateLinkShareFiles.collectAsState()
        val autoUpdateDeviceShareFilesState =
            settingsState.easyFileShareAutoUpdateDeviceShareFiles.collectAsState()
        // The copy serves as a LaunchedEffect key. Keys are compared with equals, so the effect
        // restarts only when the content or order of the list changes, not on every recomposition;
        // reading files here also subscribes Content to its changes.
        val currentShareFiles = files.toList()
        // Reading the values makes them effect keys, so toggling either setting restarts the
        // handler; the State holders themselves are also passed in.
        val autoUpdateLinkShareFiles = readAutoUpdateLinkShareFiles(autoUpdateLinkShareFilesState)
        val autoUpdateDeviceShareFiles =
            readAutoUpdateDeviceShareFiles(autoUpdateDeviceShareFilesState)
        // Starts as null and, being remembered, survives each restart of the share-list effect,
        // which receives the holder rather than a value.
        val previousShareFiles = remember<MutableState<List<FileSimpleInfo>?>> { mutableStateOf(null) }
        // There are two hosts: the scaffold's own and one inside the bottom sheet, so messages
        // about the sheet's list appear within the sheet while it is open.
        val snackbarHostState = remember { SnackbarHostState() }
        val sheetSnackbarHostState = remember { SnackbarHostState() }

        // A change in any key cancels the running handleShareListChange and starts a fresh one
        // with the new snapshot.
        LaunchedEffect(currentShareFiles, autoUpdateLinkShareFiles, autoUpdateDeviceShareFiles) {
            handleShareListChange(
                currentShareFiles = currentShareFiles,
                fileShareState = fileShareState,
                snackbarHostState = snackbarHostState,
                previousShareFiles = previousShareFiles,
                pendingIncomingFiles = pendingIncomingFiles,
                autoUpdateLinkShareFiles = autoUpdateLinkShareFilesState,
                autoUpdateDeviceShareFiles = autoUpdateDeviceShareFilesState
            )
        }
        // Sorting by toString gives the other-device grid an order that depends only on each
        // device's string form, not on the order in which deviceState holds them; the sort is
        // redone on every recomposition.
        val socketDevices =
            deviceState.socketDevices.sortedBy { it.toString() }
        // The link card starts expanded; expandLinkShareIcon flips this flag.
        val isExpandLinkShare = remember { mutableStateOf(true) }
        // A non-null pair opens FileShareQrCodeDialog, and dismissing the dialog sets it back to
        // null.
        val openQrCodeDialog = remember { mutableStateOf<Pair<String, ImageRequest>?>(null) }
        // A value of 0 marks the Select all segment as chosen and -1 leaves it unchosen;
        // refreshSelectionState is the normal writer.
        val selectFileType = remember { mutableStateOf(-1) }
        val isHideFile = remember { mutableStateOf(false) }
        val isAllowUpload = remember { mutableStateOf(false) }
        // Chooses which set of link-share visitors the list shows, with WAITING selected at first.
        val category = remember { mutableStateOf(FileShareLikeCategory.WAITING) }
        // This is the link-share visitor the sheet targets. Together with curDevice and
        // fileShareType it decides isFileShareReady in FileShareContent: either non-null target,
        // or the SYSTEM type, makes sharing ready.
        val curLinkDevice = remember { mutableStateOf<Device?>(null) }
        val showDeviceLogDialog = remember { mutableStateOf(false) }
        // The log dialog opens only when showDeviceLogDialog is true and this holds a device; a
        // true flag with null here shows nothing.
        val selectedDeviceForLog = remember { mutableStateOf<Device?>(null) }
        val httpShareFileServer = fileShareState.httpServer
        // This is the socket device the sheet targets when fileShareType is DEVICE.
        val curDevice = remember<MutableState<SocketDevice?>> { mutableStateOf(null) }
        val incomingFiles = fileShareState.incomingFiles
        // Keyed on incomingFiles, so each new value that differs by equals starts
        // mergeIncomingShareFiles, which is given the pending-batch holder and the dialog flag.
        LaunchedEffect(incomingFiles) {
            mergeIncomingShareFiles(
                fileShareState = fileShareState,
                pendingIncomingFiles = pendingIncomingFiles,
                showFileMergeDialog = showFileMergeDialog
            )
        }
        // With partial expansion skipped, the sheet opens straight to its full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        val showBottomSheet = remember { mutableStateOf(false) }
        // Stays NONE until a target is chosen; buttonClick returns without acting for NONE.
        val fileShareType = remember { mutableStateOf(FileShareType.NONE) }
        val showFileSelector = remember { mutableStateOf(false) }
        // Holds the picks made in the file selector dialog. It is cleared before the selector
        // opens and after it closes, so one session's picks never carry into the next.
        val fileSelectorSelection = remember { mutableStateListOf<FileSimpleInfo>() }

        // The Unit key runs resetFileShareSettings once each time this screen enters the
        // composition, never on recomposition.
        LaunchedEffect(Unit) {
            resetFileShareSettings(
                fileShareState = fileShareState,
                isHideFile = isHideFile
            )
        }
        // The drop-target modifier is applied to the whole scaffold rather than to a single list.
        AppScaffold(
            modifier = Modifier.shareListDropTarget(),
            topBar = {
                topAppBarContent(
                    httpShareFileServer = httpShareFileServer,
                    navigator = navigator,
                    scope = scope,
                    fileShareState = fileShareState,
                    snackbarHostState = snackbarHostState,
                    showBottomSheet = showBottomSheet,
                    files = files,
                    checkedFiles = checkedFiles,
                    curLinkDevice = curLinkDevice,
                    curDevice = curDevice,
                    fileShareType = fileShareType,
                    selectFileType = selectFileType
                )
            },
            snackbarHost = {
                snackbarContent(
                    snackbarHostState = snackbarHostState
                )
            },
            floatingActionButton = {
                fabContent(
                    fileSelectorSelection = fileSelectorSelection,
                    curLinkDevice = curLinkDevice,
                    curDevice = curDevice,
                    fileShareType = fileShareType,
                    showFileSelector = showFileSelector
                )
            }
        ) { paddingValues ->
            FileShareContent(
                fileShareState = fileShareState,
                files = files,
                sheetState = sheetState,
                fileSelectorSelection = fileSelectorSelection,
                httpShareFileServer = httpShareFileServer,
                localIpAddresses = localIpList,
                scope = scope,
                deviceState = deviceState,
                navigator = navigator,
                socketDevices = socketDevices,
                category = category,
                isExpandLinkShare = isExpandLinkShare,
                openQrCodeDialog = openQrCodeDialog,
                snackbarHostState = snackbarHostState,
                showDeviceLogDialog = showDeviceLogDialog,
                selectedDeviceForLog = selectedDeviceForLog,
                curLinkDevice = curLinkDevice,
                fileShareType = fileShareType,
                isHideFile = isHideFile,
                isAllowUpload = isAllowUpload,
                showBottomSheet = showBottomSheet,
                curDevice = curDevice,
                selectFileType = selectFileType,
                sheetSnackbarHostState = sheetSnackbarHostState,
                showFileSelector = showFileSelector,
                checkedFiles = checkedFiles,
                fileState = fileState,
                showFileMergeDialog = showFileMergeDialog,
                pendingIncomingFiles = pendingIncomingFiles,
                paddingValues = paddingValues
            )
        }
    }


    // Link-share header, the second header and one status row per device.
    private fun LazyGridScope.fileShareLinkShareItems(
        deviceStatusList: List<Device>,
        isExpandLinkShare: MutableState<Boolean>,
        fileShareState: FileShareState,
        httpShareFileServer: HttpShareFileServer,
        scope: CoroutineScope,
        localIpAddresses: State<List<String>>,
        openQrCodeDialog: MutableState<Pair<String, ImageRequest>?>,
        snackbarHostState: SnackbarHostState,
        category: MutableState<FileShareLikeCategory>,
        showDeviceLogDialog: MutableState<Boolean>,
        selectedDeviceForLog: MutableState<Device?>,
        curLinkDevice: MutableState<Device?>,
        fileShareType: MutableState<FileShareType>,
        isHideFile: MutableState<Boolean>,
        isAllowUpload: MutableState<Boolean>,
        showBottomSheet: MutableState<Boolean>,
        columnCount: Int
    ) {
        // The first grid item is the link-share header and card. It spans columnCount columns,
        // which both callers set to 1, so it fills the single column.
        item(
            span = { fileShareLinkShareItemsSpan(columnCount, this) }
        ) {
            fileShareLinkShareItem(
                isExpandLinkShare = isExpandLinkShare,
                fileShareState = fileShareState,
                httpShareFileServer = httpShareFileServer,
                scope = scope,
                localIpAddresses = localIpAddresses,
                openQrCodeDialog = openQrCodeDialog,
                snackbarHostState = snackbarHostState
            )
        }
        
        // The second item is the WAITING/RUNNING/REJECTED segmented row, with the same span as the
        // header.
        item(
            span = { fileShareCategorySpan(columnCount, this) }
        ) {
            linkShareCategoryRow(
                categoryDelegate = category,
                fileShareState = fileShareState
            )
        }
        
        // 设备状态列表
        items(
            deviceStatusList,
            key = { device -> device.id }
        ) { device ->
            val authorizedAccess = fileShareState.getAuthorizedLinkShareDevice(device.id)
            // Pending and rejected membership is matched by id, not by Device equality, so a
            // device object that differs in other fields still counts.
            val isUploadPending = fileShareState.pendingLinkShareUploadDevices.any { it.id == device.id }
            val isUploadRejected = fileShareState.rejectedLinkShareUploadDevices.any { it.id == device.id }
            // Upload status appears only in the RUNNING category; the other categories pass null.
            // The when is checked in order, so upload permission wins over a pending request, and
            // a pending request wins over a rejection. For example, a device authorized without
            // upload but with a pending request shows ui_request_upload, and one with none of
            // these shows ui_upload_not_allowed.
            val uploadStatus = if (category.value == FileShareLikeCategory.RUNNING) when {
                authorizedAccess?.allowUpload == true -> AppStrings.ui_allow_upload
                isUploadPending -> AppStrings.ui_request_upload
                isUploadRejected -> AppStrings.ui_upload_rejected
                else -> AppStrings.ui_upload_not_allowed
            } else {
                null
            }
            
            // Each callback is remembered per device so the row gets the same instances across
            // recompositions; rows keyed by device id keep their remembered callbacks when the
            // list reorders.
            LinkShareDeviceStatusListItem(
                category = category.value,
                deviceName = device.name,
                uploadStatus = uploadStatus,
                onShowDeviceLog = remember(device) {
                    // Opening the log goes through this action, which holds the dialog flag and
                    // the selected-device holder, the two values FileShareContent checks before it
                    // shows the log dialog.
                    ShowDeviceLogAction(device, showDeviceLogDialog, selectedDeviceForLog)
                },
                onApprove = remember(fileShareState, device) {
                    ApproveLinkShareDeviceAction(fileShareState, device)
                },
                onRejectOrRemove = remember(fileShareState, device, scope) {
                    LinkShareCategoryAction(fileShareState, device, category, scope)
                },
                onClick = remember(device, fileShareState) {
                    LinkShareSelectDeviceAction(
                        device,
                        fileShareState,
                        category,
                        curLinkDevice,
                        mutableStateOf(null),
                        fileShareType,
                        isHideFile,
                        isAllowUpload,
                        showBottomSheet
                    )
                },
            )
        }
    }


    /**
     * 根据列表选中文件数量来反选文件选取按钮
     */
    private fun refreshSelectionState(
        fileShareState: FileShareState,
        selectFileType: MutableState<Int>,
    ) {
        // Only the sizes are compared, not which files are checked. For example, 3 files with 3
        // checked give 0, 3 files with 2 checked give -1, and an empty list gives -1 whatever
        // checkedFiles holds.
        selectFileType.value = if (fileShareState.files.isEmpty()) {
            -1
        } else if (fileShareState.checkedFiles.size == fileShareState.files.size && fileShareState.files.isNotEmpty()) {
            0
        } else {
            -1
        }
    }

    /**
     * Flips one file's tick and then refreshes the Select all marker. The marker is computed from
     * fileShareState's own lists, so it reflects this toggle only when checkedFiles is that same
     * list.
     */
    fun toggleFileSelection(
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        fileShareState: FileShareState,
        selectFileType: MutableState<Int>,
        file: FileSimpleInfo,
    ) {
        // remove returns false when the file was absent, so one call either unticks or ticks it;
        // matching uses FileSimpleInfo equality, and only the first match is removed.
        if (!checkedFiles.remove(file)) {
            checkedFiles.add(file)
        }

        // 检测是否要更改选取状态
        refreshSelectionState(fileShareState, selectFileType)
    }

    /**
     * 删除选中的文件
     */
    fun requestFileRemoval(
        scope: CoroutineScope,
        files: SnapshotStateList<FileSimpleInfo>,
        sheetSnackbarHostState: SnackbarHostState,
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        fileShareState: FileShareState,
        selectFileType: MutableState<Int>,
        filesToRemove: List<FileSimpleInfo>
    ) {
        // Duplicates and files no longer listed are dropped before anything is shown. For example,
        // asking for [a, a, b, x] with x not in files leaves [a, b], and the message reports 2
        // items.
        val needRemoveFiles = filesToRemove
            .distinct()
            .filter { files.contains(it) }
        // With nothing to remove, no snackbar is shown at all.
        if (needRemoveFiles.isEmpty()) {
            return
        }

        // Removal waits for the snackbar result, so it runs in a coroutine and the click returns
        // at once.
        scope.launch {
            val result = sheetSnackbarHostState.showLatestSnackbar(
                message = AppStrings.ui_delete_selected_arg0_items.format(
                    needRemoveFiles.size.toString()
                ),
                actionLabel = AppStrings.ui_remove,
                duration = SnackbarDuration.Short,
                withDismissAction = true
            )

            // Only the action button removes the files; dismissing the snackbar or letting it time
            // out leaves both lists as they were.
            if (result == SnackbarResult.ActionPerformed) {
                // Both lists lose the same set, which keeps checkedFiles within files; the marker
                // is refreshed afterwards because the counts changed.
                files.removeAll(needRemoveFiles.toSet())
                checkedFiles.removeAll(needRemoveFiles.toSet())
                refreshSelectionState(fileShareState, selectFileType)
            }
        }
    }

    /**
     * 文件选取器(文件分享)
     * 打开前清除已选设备、分享类型和上次的选取结果
     */
    private fun launchFileSelector(
        fileSelectorSelection: SnapshotStateList<FileSimpleInfo>,
        curLinkDevice: MutableState<Device?>,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        showFileSelector: MutableState<Boolean>,
    ) {
        // Clearing the target before the selector opens makes isFileShareReady false, so the
        // sheet's share button and chips are not composed while files are being picked.
        curLinkDevice.value = null
        curDevice.value = null
        fileShareType.value = FileShareType.NONE

        // The selection is emptied before the dialog is shown, because the dialog's initial
        // selection is built from this list.
        fileSelectorSelection.clear()
        showFileSelector.value = true
    }

    /**
     * Maps the checked files to system share items. An empty selection returns an empty list at
     * once, and entries with a blank path are skipped, so the result can be shorter than
     * checkedFiles.
     */
    private fun resolveSystemShareItems(checkedFiles: SnapshotStateList<FileSimpleInfo>): List<SystemShareItem> {
        if (checkedFiles.isEmpty()) {
            return emptyList()
        }

        return checkedFiles
            .filter { it.path.isNotBlank() }
            .map {
                // The arguments are path, name, mineType and isDirectory, in that order.
                SystemShareItem(it.path, it.name, it.mineType, it.isDirectory)
            }
    }

    /**
     * 停止服务并关闭文件分享界面
     */
    internal fun stopServiceAndExit(
        scope: CoroutineScope,
        fileShareState: FileShareState,
        navigator: AppNavigator,
        snackbarHostState: SnackbarHostState,
        httpShareFileServer: HttpShareFileServer
    ) {
        // The snackbar runs as a child coroutine, so it stays visible while the server stops
        // instead of delaying the stop.
        scope.launch {
            // 停止服务期间显示的提示
            val closingSnackbar = launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_stopping_service)
            }
            try {
                // 先让提示显示出来
                yield()
                // The stop runs on Dispatchers.Default, off the caller's thread, and the coroutine
                // resumes on its original dispatcher afterwards.
                withContext(Dispatchers.Default) {
                    httpShareFileServer.stop()
                }
                // Authorizations are cleared only after the stop returns and before the screen is
                // popped; if stop throws, neither step runs and the exception passes out through
                // the finally block.
                fileShareState.clearLinkShareRuntimeAuthorizations()
                navigator.pop()
            } finally {
                // The finally block runs on success, failure and cancellation alike: it dismisses
                // whatever snackbar is current, then cancels and joins the child, so the stopping
                // message never outlives the operation.
                snackbarHostState.currentSnackbarData?.dismiss()
                closingSnackbar.cancelAndJoin()
            }
        }
    }

    /**
     * 拖拽进入列表中的文件
     */
    private fun onFilesDropped(fileShareState: FileShareState, droppedFiles: List<FileSimpleInfo>) {
        // Dropped files are not added to the list directly; they become incomingFiles, and that
        // change restarts the merge effect in Content.
        fileShareState.updateIncomingFiles(droppedFiles)
    }

    private fun shareListDropEffect(
        shareListDropReceiver: (List<FileSimpleInfo>) -> Unit,
        fileShareState: FileShareState,
        effect: DisposableEffectScope
    ): DisposableEffectResult {
        // Each effect run registers once, paired with the unregister below for the same receiver
        // instance.
        ShareListDropRegistry.register(shareListDropReceiver)
        return effect.onDispose {
            ShareListDropRegistry.unregister(shareListDropReceiver)
        }
    }

    @Composable
    private fun BackIconButton(
        httpShareFileServer: HttpShareFileServer,
        navigator: AppNavigator,
        scope: CoroutineScope,
        fileShareState: FileShareState,
        snackbarHostState: SnackbarHostState
    ) {
        IconButton(
            onClick = remember(httpShareFileServer, navigator, scope, fileShareState) {
                {
                    // There are three cases. If the server is not running, the screen just closes.
                    // If autoStopOnExit is set in settings, the server stops before the screen
                    // closes. Otherwise the user is asked first.
                    if (!httpShareFileServer.isRunning()) {
                        navigator.pop()
                    } else if (SettingsUtils.easyFileShare.autoStopOnExit) {
                        stopServiceAndExit(
                            scope = scope,
                            fileShareState = fileShareState,
                            navigator = navigator,
                            snackbarHostState = snackbarHostState,
                            httpShareFileServer = httpShareFileServer
                        )
                    } else {
                        // The confirm action stops the server; dismissing leaves it running and
                        // only closes the screen.
                        scope.launch {
                            confirmStopFileShareService(scope, snackbarHostState, navigator, fileShareState, httpShareFileServer)
                        }
                    }
                }
            },
            content = {
                backIcon()
            }
        )
    }

    /**
     * Held as a property so that TopAppBar receives the same title lambda instance on every
     * recomposition.
     */
    private val topAppBarTitleLambda: @Composable () -> Unit = {
        Text(
            text = AppStrings.ui_link_sharing,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    @Composable
    private fun RowScope.badgeCount(files: SnapshotStateList<FileSimpleInfo>) {
        // Caps the label: 100 files show "99+", 99 show "99" and 0 shows "0".
        Text(text = if (files.size > 99) "99+" else files.size.toString())
    }

    @Composable
    private fun BoxScope.badgeSlot(
        showBottomSheet: MutableState<Boolean>,
        files: SnapshotStateList<FileSimpleInfo>,
    ) {
        // The badge is hidden while the sheet is open, leaving only the close icon.
        if (showBottomSheet.value) return
        Badge { badgeCount(files) }
    }

    @Composable
    private fun shareIcon(showBottomSheet: MutableState<Boolean>) {
        // Shows the Description icon while the sheet is closed and the Close icon while it is
        // open, following the toggle in shareIconButton.
        Icon(
            imageVector = if (!showBottomSheet.value) {
                Icons.Default.Description
            } else {
                Icons.Default.Close
            },
            contentDescription = null,
        )
    }

    @Composable
    private fun shareIconButton(
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        fileShareState: FileShareState,
        showBottomSheet: MutableState<Boolean>,
        curLinkDevice: MutableState<Device?>,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        selectFileType: MutableState<Int>,
    ) {
        IconButton(
            onClick = remember(checkedFiles, fileShareState) {
                {
                    // Opening and closing both reset the targets, the type and the ticks, so a
                    // sheet opened from the top bar starts with no target and is not ready to
                    // share until a device or the system type is chosen.
                    showBottomSheet.value = !showBottomSheet.value
                    writeCurLinkDevice(curLinkDevice, null)
                    writeCurDevice(curDevice, null)
                    fileShareType.value = FileShareType.NONE
                    checkedFiles.clear()
                    // After the clear no file is checked, so the marker always becomes -1 here.
                    refreshSelectionState(fileShareState, selectFileType)
                }
            },
        ) {
            shareIcon(showBottomSheet)
        }
    }

    @Composable
    private fun topBarBadge(
        showBottomSheet: MutableState<Boolean>,
        files: SnapshotStateList<FileSimpleInfo>,
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        fileShareState: FileShareState,
        curLinkDevice: MutableState<Device?>,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        selectFileType: MutableState<Int>,
    ) {
        // BadgedBox places the file count over the share button.
        BadgedBox(
            badge = { badgeSlot(showBottomSheet, files) },
            content = {
                shareIconButton(
                    checkedFiles,
                    fileShareState,
                    showBottomSheet,
                    curLinkDevice,
                    curDevice,
                    fileShareType,
                    selectFileType
                )
            },
        )
    }

    @Composable
    private fun RowScope.topBarActions(
        showBottomSheet: MutableState<Boolean>,
        files: SnapshotStateList<FileSimpleInfo>,
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        fileShareState: FileShareState,
        curLinkDevice: MutableState<Device?>,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        selectFileType: MutableState<Int>,
    ) {
        topBarBadge(
            showBottomSheet,
            files,
            checkedFiles,
            fileShareState,
            curLinkDevice,
            curDevice,
            fileShareType,
            selectFileType
        )
    }

    @Composable
    private fun topAppBarContent(
        httpShareFileServer: HttpShareFileServer,
        navigator: AppNavigator,
        scope: CoroutineScope,
        fileShareState: FileShareState,
        snackbarHostState: SnackbarHostState,
        showBottomSheet: MutableState<Boolean>,
        files: SnapshotStateList<FileSimpleInfo>,
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        curLinkDevice: MutableState<Device?>,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        selectFileType: MutableState<Int>,
    ) {
        TopAppBar(
            title = topAppBarTitleLambda,
            navigationIcon = {
                BackIconButton(
                    httpShareFileServer,
                    navigator,
                    scope,
                    fileShareState,
                    snackbarHostState
                )
            },
            actions = {
                topBarActions(
                    showBottomSheet,
                    files,
                    checkedFiles,
                    fileShareState,
                    curLinkDevice,
                    curDevice,
                    fileShareType,
                    selectFileType
                )
            },
        )
    }

    @Composable
    private fun snackbarContent(snackbarHostState: SnackbarHostState) {
        SnackbarHost(hostState = snackbarHostState)
    }

    @Composable
    private fun fabContent(
        fileSelectorSelection: SnapshotStateList<FileSimpleInfo>,
        curLinkDevice: MutableState<Device?>,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        showFileSelector: MutableState<Boolean>,
    ) {
        // A remember without keys is enough here, because every captured value is a holder
        // remembered once in Content, so the lambda never refers to stale objects.
        FloatingActionButton(
            onClick = remember {
                {
                    launchFileSelector(
                        fileSelectorSelection,
                        curLinkDevice,
                        curDevice,
                        fileShareType,
                        showFileSelector
                    )
                }
            },
            content = addIcon,
        )
    }

    // Link shares and other devices in one grid, one column each.
    private fun LazyGridScope.linkShareAndOtherDeviceGridSection(
        deviceStatusList: List<Device>,
        isExpandLinkShare: MutableState<Boolean>,
        fileShareState: FileShareState,
        httpShareFileServer: HttpShareFileServer,
        scope: CoroutineScope,
        localIpAddresses: State<List<String>>,
        openQrCodeDialog: MutableState<Pair<String, ImageRequest>?>,
        snackbarHostState: SnackbarHostState,
        category: MutableState<FileShareLikeCategory>,
        showDeviceLogDialog: MutableState<Boolean>,
        selectedDeviceForLog: MutableState<Device?>,
        curLinkDevice: MutableState<Device?>,
        fileShareType: MutableState<FileShareType>,
        isHideFile: MutableState<Boolean>,
        isAllowUpload: MutableState<Boolean>,
        showBottomSheet: MutableState<Boolean>,
        socketDevices: List<SocketDevice>,
        deviceState: DeviceState,
        navigator: AppNavigator,
        curDevice: MutableState<SocketDevice?>,
    ) {
        // columnCount 1 matches the one-column grid that contentPane builds for compact windows.
        fileShareLinkShareItems(
            deviceStatusList = deviceStatusList,
            isExpandLinkShare = isExpandLinkShare,
            fileShareState = fileShareState,
            httpShareFileServer = httpShareFileServer,
            scope = scope,
            localIpAddresses = localIpAddresses,
            openQrCodeDialog = openQrCodeDialog,
            snackbarHostState = snackbarHostState,
            category = category,
            showDeviceLogDialog = showDeviceLogDialog,
            selectedDeviceForLog = selectedDeviceForLog,
            curLinkDevice = curLinkDevice,
            fileShareType = fileShareType,
            isHideFile = isHideFile,
            isAllowUpload = isAllowUpload,
            showBottomSheet = showBottomSheet,
            columnCount = 1,
        )
        // showSectionDivider = true sets the device header apart from the link shares above it in
        // the same grid.
        fileShareOtherDeviceItems(
            showSectionDivider = true,
            deviceStatusList = socketDevices,
            deviceState = deviceState,
            navigator = navigator,
            fileShareState, scope, snackbarHostState, curDevice, fileShareType, isHideFile, showBottomSheet, columnCount = 1,
        )
    }

    private fun LazyGridScope.linkShareGridSection(
        deviceStatusList: List<Device>,
        isExpandLinkShare: MutableState<Boolean>,
        fileShareState: FileShareState,
        httpShareFileServer: HttpShareFileServer,
        scope: CoroutineScope,
        localIpAddresses: State<List<String>>,
        openQrCodeDialog: MutableState<Pair<String, ImageRequest>?>,
        snackbarHostState: SnackbarHostState,
        category: MutableState<FileShareLikeCategory>,
        showDeviceLogDialog: MutableState<Boolean>,
        selectedDeviceForLog: MutableState<Device?>,
        curLinkDevice: MutableState<Device?>,
        fileShareType: MutableState<FileShareType>,
        isHideFile: MutableState<Boolean>,
        isAllowUpload: MutableState<Boolean>,
        showBottomSheet: MutableState<Boolean>,
    ) {
        // Adds the same link-share items with nothing after them; this fills the fixed-width left
        // pane of the wide layout.
        fileShareLinkShareItems(
            deviceStatusList = deviceStatusList,
            isExpandLinkShare = isExpandLinkShare,
            fileShareState = fileShareState,
            httpShareFileServer = httpShareFileServer,
            scope = scope,
            localIpAddresses = localIpAddresses,
            openQrCodeDialog = openQrCodeDialog,
            snackbarHostState = snackbarHostState,
            category = category,
            showDeviceLogDialog = showDeviceLogDialog,
            selectedDeviceForLog = selectedDeviceForLog,
            curLinkDevice = curLinkDevice,
            fileShareType = fileShareType,
            isHideFile = isHideFile,
            isAllowUpload = isAllowUpload,
            showBottomSheet = showBottomSheet,
            columnCount = 1,
        )
    }

    /**
     * Other devices alone. No link shares come before them in this grid, so no divider is drawn.
     */
    private fun LazyGridScope.otherDeviceGridSection(
        deviceColumnCount: Int,
        socketDevices: List<SocketDevice>,
        deviceStatusList: List<Device>,
        deviceState: DeviceState,
        navigator: AppNavigator,
        fileShareState: FileShareState,
        scope: CoroutineScope,
        snackbarHostState: SnackbarHostState,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        isHideFile: MutableState<Boolean>,
        showBottomSheet: MutableState<Boolean>,
    ) {
        // deviceColumnCount is both the header's span and, in contentPane, the grid's column
        // count, so the header fills a whole row.
        fileShareOtherDeviceItems(
            showSectionDivider = false,
            deviceStatusList = socketDevices,
            deviceState = deviceState,
            navigator = navigator,
            fileShareState, scope, snackbarHostState, curDevice, fileShareType, isHideFile, showBottomSheet, deviceColumnCount,
        )
    }

    /**
     * Lays out the file share content. Compact windows show a single column with the link share
     * devices of the selected category; wider windows show that column beside a grid of devices.
     */
    @Composable
    private fun contentPane(
        fileShareState: FileShareState,
        httpShareFileServer: HttpShareFileServer,
        localIpAddressesDelegate: State<List<String>>,
        scope: CoroutineScope,
        deviceState: DeviceState,
        navigator: AppNavigator,
        socketDevices: List<SocketDevice>,
        categoryDelegate: MutableState<FileShareLikeCategory>,
        isExpandLinkShareDelegate: MutableState<Boolean>,
        showQrCodeDialogDelegate: MutableState<Pair<String, ImageRequest>?>,
        snackbarHostState: SnackbarHostState,
        showDeviceLogDialogDelegate: MutableState<Boolean>,
        selectedDeviceForLogDelegate: MutableState<Device?>,
        curLinkDeviceDelegate: MutableState<Device?>,
        fileShareTypeDelegate: MutableState<FileShareType>,
        isHideFileDelegate: MutableState<Boolean>,
        isAllowUploadDelegate: MutableState<Boolean>,
        showBottomSheetDelegate: MutableState<Boolean>,
        curDeviceDelegate: MutableState<SocketDevice?>,
        boxWithConstraintsScope: BoxWithConstraintsScope,
    ) {
        // Only the Compact class takes the single-column path; every other class gets the two-pane
        // layout.
        val isCompactMode = calculateWindowSizeClass(boxWithConstraintsScope.maxWidth, boxWithConstraintsScope.maxHeight) == WindowSizeClass.Compact
        // Every grid below gets the same bottom padding from getGridListFabPadding.
        val contentPadding = PaddingValues(bottom = getGridListFabPadding())

        val selectedCategory = categoryDelegate.value
        // The when covers all three categories. RUNNING reads the keys of
        // authorizedLinkShareDevices, and the other two read their collections as they are.
        val currentDevicesByCategory = when (selectedCategory) {
            FileShareLikeCategory.WAITING -> fileShareState.pendingLinkShareDevices
            FileShareLikeCategory.RUNNING -> fileShareState.authorizedLinkShareDevices.keys
            FileShareLikeCategory.REJECTED -> fileShareState.rejectedLinkShareDevices
        }
        // For duplicate ids the first occurrence is kept, so [A(id 1), B(id 2), A'(id 1)] becomes
        // [A, B]. The grid keys its rows by device id, which needs each id to appear only once.
        val linkCards = currentDevicesByCategory.toList().distinctBy(Device::id)

        if (isCompactMode) {
            // A new content lambda is built only when one of these keys changes, for example when
            // linkCards or socketDevices differ in content.
            val linkCardsItems: LazyGridScope.() -> Unit = remember(fileShareState, httpShareFileServer, localIpAddressesDelegate, scope, linkCards, deviceState, navigator, socketDevices) {
                { linkShareAndOtherDeviceGridSection(
                    linkCards,
                    isExpandLinkShareDelegate,
                    fileShareState,
                    httpShareFileServer,
                    scope,
                    localIpAddressesDelegate,
                    showQrCodeDialogDelegate,
                    snackbarHostState,
                    categoryDelegate,
                    showDeviceLogDialogDelegate,
                    selectedDeviceForLogDelegate,
                    curLinkDeviceDelegate,
                    fileShareTypeDelegate,
                    isHideFileDelegate,
                    isAllowUploadDelegate,
                    showBottomSheetDelegate,
                    socketDevices,
                    deviceState,
                    navigator,
                    curDeviceDelegate,
                ) }
            }

            // One fixed column holds both the link shares and the other devices; the return skips
            // the wide layout below.
            LazyVerticalGrid(
                columns = GridCells.Fixed(1),
                contentPadding = contentPadding,
                content = linkCardsItems,
            )
            return
        }

        // The left pane is fixed at 360 dp, and only the remaining width counts for the device
        // grid. For example, a window 1000 dp wide leaves 640 dp for calculateGridColumnCount.
        val innerListWidth = 360.dp
        val gridColumnCount = calculateGridColumnCount(boxWithConstraintsScope.maxWidth - innerListWidth, boxWithConstraintsScope.maxHeight)

        Row(modifier = Modifier.fillMaxSize()) {
            // The keys cover only the plain values that `linkShareGridSection` receives. The mutable
            // delegates stay the same objects across recompositions.
            val deviceCardsItems: LazyGridScope.() -> Unit = remember(fileShareState, httpShareFileServer, localIpAddressesDelegate, scope, linkCards) {
                { linkShareGridSection(
                    linkCards,
                    isExpandLinkShareDelegate,
                    fileShareState,
                    httpShareFileServer,
                    scope,
                    localIpAddressesDelegate,
                    showQrCodeDialogDelegate,
                    snackbarHostState,
                    categoryDelegate,
                    showDeviceLogDialogDelegate,
                    selectedDeviceForLogDelegate,
                    curLinkDeviceDelegate,
                    fileShareTypeDelegate,
                    isHideFileDelegate,
                    isAllowUploadDelegate,
                    showBottomSheetDelegate,
                ) }
            }

            LazyVerticalGrid(
                columns = GridCells.Fixed(1),
                modifier = Modifier
                    .width(innerListWidth)
                    .fillMaxHeight(),
                contentPadding = contentPadding,
                content = deviceCardsItems,
            )

            VerticalDivider()

            // gridColumnCount is a key, so a resize that changes the column count rebuilds the
            // content with the new span.
            val sideDevicesGridItems: LazyGridScope.() -> Unit = remember(linkCards, deviceState, navigator, socketDevices, fileShareState, scope, gridColumnCount) {
                { otherDeviceGridSection(gridColumnCount, socketDevices, linkCards, deviceState, navigator, fileShareState, scope, snackbarHostState, curDeviceDelegate, fileShareTypeDelegate, isHideFileDelegate, showBottomSheetDelegate) }
            }

            // weight(1F) gives this grid all the width that the fixed left pane and the divider
            // leave.
            LazyVerticalGrid(
                columns = GridCells.Fixed(gridColumnCount),
                modifier = Modifier
                    .weight(1F)
                    .fillMaxHeight(),
                contentPadding = contentPadding,
                content = sideDevicesGridItems,
            )
        }
    }

    /**
     * Resets the bottom sheet, link device, device, share type, file selector and upload flags,
     * clears the file selector selection, and dismisses the snackbar if one is shown.
     */
    private fun clearSelectionState(
        fileSelectorSelection: SnapshotStateList<*>,
        sheetSnackbarHostState: SnackbarHostState,
        showBottomSheetDelegate: MutableState<Boolean>,
        curLinkDeviceDelegate: MutableState<Device?>,
        curDeviceDelegate: MutableState<SocketDevice?>,
        fileShareTypeDelegate: MutableState<FileShareType>,
        showFileSelectorDelegate: MutableState<Boolean>,
        isAllowUploadDelegate: MutableState<Boolean>,
    ) {
        // Unlike the sheet's own dismiss handler, this also resets fileShareType to NONE;
        // isHideFile is left as it is.
        showBottomSheetDelegate.value = false
        curLinkDeviceDelegate.value = null
        curDeviceDelegate.value = null
        fileShareTypeDelegate.value = FileShareType.NONE
        showFileSelectorDelegate.value = false
        isAllowUploadDelegate.value = false
        fileSelectorSelection.clear()
        sheetSnackbarHostState.currentSnackbarData?.dismiss()
    }
    // Chips for hiding the file and, for link shares only, allowing uploads.
    // Nothing is shown until sharing is ready or when the system share sheet is used.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun FileShareChips(
        isFileShareReady: Boolean,
        isHideFile: MutableState<Boolean>,
        isAllowUpload: MutableState<Boolean>,
        fileShareType: MutableState<FileShareType>,
        modifier: Modifier = Modifier
    ) {
        // The if has no braces, so the Row is its whole body.
        if (isFileShareReady && fileShareType.value != FileShareType.SYSTEM)
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each chip only flips its own flag; buttonClick reads the flags when the share is
                // made.
                FilterChip(
                    selected = isHideFile.value,
                    onClick = { isHideFile.value = !isHideFile.value },
                    label = hiddenFilesLabel,
                    leadingIcon = {
                        Icon(
                            imageVector = if (isHideFile.value) Icons.Default.VisibilityOff
                                else Icons.Default.Visibility,
                            contentDescription = null,
                            modifier = Modifier.size(FilterChipDefaults.IconSize)
                        )
                    },
                    shape = RoundedCornerShape(50)
                )
                // Only link shares get the upload chip, so DEVICE shares show the hide chip alone.
                if (fileShareType.value == FileShareType.LINK) FilterChip(
                    selected = isAllowUpload.value,
                    onClick = { isAllowUpload.value = !isAllowUpload.value },
                    label = allowUploadLabel,
                    leadingIcon = {
                        Icon(
                            imageVector = if (isAllowUpload.value) Icons.Default.Upload
                                else Icons.Default.CloudOff,
                            contentDescription = null,
                            modifier = Modifier.size(FilterChipDefaults.IconSize)
                        )
                    },
                    shape = RoundedCornerShape(50)
                )
            }
    }

    // region UI

    @Composable
    @Suppress("CyclomaticComplexMethod")
    private fun ColumnScope.shareSheetContent(
        fileShareState: FileShareState,
        fileState: FileState,
        fileShareType: MutableState<FileShareType>,
        deviceState: DeviceState,
        scope: CoroutineScope,
        selectFileType: MutableState<Int>,
        files: SnapshotStateList<FileSimpleInfo>,
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        sheetSnackbarHostState: SnackbarHostState,
        snackbarHostState: SnackbarHostState,
        showBottomSheet: MutableState<Boolean>,
        isFileShareReady: Boolean,
        curLinkDevice: MutableState<Device?>,
        isHideFile: MutableState<Boolean>,
        isAllowUpload: MutableState<Boolean>,
        curDevice: MutableState<SocketDevice?>,
    ) {
        // The header row puts the list size and hint on the left, and the weighted spacer pushes
        // the batch-remove and share buttons to the right.
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Row(modifier = Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
                Column {
                    Text(text = AppStrings.ui_share_list_arg0.format(files.size.toString()))
                    // The hint appears only once a target is chosen or the system type is set.
                    if (isFileShareReady) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = AppStrings.ui_please_select_file_folder_you_want_share,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Spacer(modifier = Modifier.weight(1f))
                // The remove button appears only when at least one file is ticked, and it passes a
                // copy of the ticked files taken at click time.
                if (checkedFiles.isNotEmpty()) {
                    val onIconClick = remember(files, scope, checkedFiles, fileShareState) {
                        { requestFileRemoval(scope, files, sheetSnackbarHostState, checkedFiles, fileShareState, selectFileType, checkedFiles.toList()) }
                    }
                    IconButton(onClick = onIconClick) { batchRemoveIcon() }
                }
                if (isFileShareReady) {
                    // The button is disabled only for a system share with nothing ticked; every
                    // other type stays enabled even with no ticks. For example, SYSTEM with 0
                    // ticks gives false and LINK with 0 ticks gives true.
                    val canShareSystem = fileShareType.value != FileShareType.SYSTEM ||
                        checkedFiles.isNotEmpty()
                    // The handler captures holders, so the remember keys only need the plain
                    // objects it uses.
                    val onShareClick = remember(fileShareState, deviceState, checkedFiles, scope) {
                        {
                            buttonClick(
                                fileShareState, deviceState, scope, fileShareType, curLinkDevice,
                                isHideFile, isAllowUpload, curDevice, checkedFiles, snackbarHostState, showBottomSheet,
                            )
                        }
                    }
                    Button(onClick = onShareClick, enabled = canShareSystem) { shareLabel() }
                }
            }
            // The selection buttons and chips appear only when the list has files; an empty list
            // gets a 16 dp spacer instead.
            if (files.isNotEmpty()) {
                // Both pieces are passed as slots so showSelectionAndChips decides their placement.
                // optionChips takes the Modifier it is given.
                val selectionButtons: @Composable () -> Unit = {
                    selectionButtonsContent(fileShareState, files, checkedFiles, selectFileType)
                }
                val optionChips: @Composable (Modifier) -> Unit = { modifier ->
                    FileShareChips(isFileShareReady, isHideFile, isAllowUpload, fileShareType, modifier)
                }
                // BoxWithConstraints exposes the available width to showSelectionAndChips.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
                    showSelectionAndChips(selectionButtons, optionChips)
                }
            } else {
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
        // The sheet's own snackbar host sits between the header and the list, so removal prompts
        // appear inside the sheet.
        SnackbarHost(hostState = sheetSnackbarHostState, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))

        // The list content lambda is rebuilt only when one of these objects changes. The lists
        // themselves are snapshot state, so changes to their contents still reach the LazyColumn.
        val listContent: LazyListScope.() -> Unit = remember(files, checkedFiles, fileShareState, fileState, scope) {
            {
                lazyListContent(files, checkedFiles, fileShareState, fileState, selectFileType, scope, sheetSnackbarHostState, this)
            }
        }
        LazyColumn(modifier = Modifier.fillMaxWidth(), content = listContent)
    }

    // endregion UI



    private fun confirmFileSelection(
        fileShareState: FileShareState,
        fileSelectorSelection: SnapshotStateList<FileSimpleInfo>,
        selectFileType: MutableState<Int>,
        showFileSelector: MutableState<Boolean>,
        selectionUiState: FileSelectionUiState,
    ) {
        // Files are matched by path only. For example, a list [/a, /b] with selection [/b, /c]
        // appends /c and ticks it, and /b stays as it was. An empty selection, or one with no new
        // paths, leaves both lists untouched, but the selector still closes.
        val selectedFiles = selectionUiState.files
        if (selectedFiles.isNotEmpty()) {
            val existingPaths = fileShareState.files.map { it.path }.toHashSet()
            val filesToAppend = selectedFiles.filter { it.path !in existingPaths }
            if (filesToAppend.isNotEmpty()) {
                fileShareState.files.addAll(filesToAppend)
                filesToAppend.forEach { selectedFile ->
                    if (selectedFile !in fileShareState.checkedFiles) {
                        fileShareState.checkedFiles.add(selectedFile)
                    }
                }
                refreshSelectionState(fileShareState, selectFileType)
            }
        }
        // Clearing and closing happen on every confirm, so the next session starts empty.
        fileSelectorSelection.clear()
        showFileSelector.value = false
    }

    private fun closeFileSelector(
        fileSelectorSelection: SnapshotStateList<FileSimpleInfo>,
        showFileSelector: MutableState<Boolean>,
    ) {
        // On cancel, the selector closes and its picks are dropped without touching the share
        // list.
        showFileSelector.value = false
        fileSelectorSelection.clear()
    }

    internal fun replaceWithIncomingFiles(
        fileShareState: FileShareState,
        pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
        showFileMergeDialog: MutableState<Boolean>,
    ) {
        // The list is replaced only when a batch is pending, but ticks are cleared in every case,
        // even with nothing pending.
        readPendingIncomingFiles(pendingIncomingFiles)?.let { incomingFiles ->
            fileShareState.files.clear()
            fileShareState.files.addAll(incomingFiles)
        }
        fileShareState.checkedFiles.clear()
        writePendingIncomingFiles(pendingIncomingFiles, null)
        writeShowFileMergeDialog(showFileMergeDialog, false)
    }

    internal fun appendIncomingFiles(
        fileShareState: FileShareState,
        pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
        showFileMergeDialog: MutableState<Boolean>,
    ) {
        // A missing batch counts as empty. Unlike confirmFileSelection, duplicates are found by
        // FileSimpleInfo equality, not by path, and the ticks are left as they are.
        val incomingFiles = readPendingIncomingFiles(pendingIncomingFiles).orEmpty()
        if (incomingFiles.isNotEmpty()) {
            val existingFiles = fileShareState.files.toHashSet()
            val filesToAppend = incomingFiles.filter {
                it !in existingFiles
            }
            if (filesToAppend.isNotEmpty()) {
                fileShareState.files.addAll(filesToAppend)
            }
        }
        writePendingIncomingFiles(pendingIncomingFiles, null)
        writeShowFileMergeDialog(showFileMergeDialog, false)
    }

    internal fun dismissFileMergeDialog(
        fileShareState: FileShareState,
        pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
        showFileMergeDialog: MutableState<Boolean>,
    ) {
        // The batch is discarded without changing the list.
        writePendingIncomingFiles(pendingIncomingFiles, null)
        writeShowFileMergeDialog(showFileMergeDialog, false)
        // 只保留当前待分享列表仍引用的路径。
        ShareListDropResourceRegistry.retainReferencedPaths(
            fileShareState.files.map { it.path }
        )
    }

    /** 文件分享界面内容，以及底部弹窗和各个对话框 */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun FileShareContent(
        fileShareState: FileShareState,
        files: SnapshotStateList<FileSimpleInfo>,
        sheetState: SheetState,
        fileSelectorSelection: SnapshotStateList<FileSimpleInfo>,
        httpShareFileServer: HttpShareFileServer,
        localIpAddresses: State<List<String>>,
        scope: CoroutineScope,
        deviceState: DeviceState,
        navigator: AppNavigator,
        socketDevices: List<SocketDevice>,
        category: MutableState<FileShareLikeCategory>,
        isExpandLinkShare: MutableState<Boolean>,
        openQrCodeDialog: MutableState<Pair<String, ImageRequest>?>,
        snackbarHostState: SnackbarHostState,
        showDeviceLogDialog: MutableState<Boolean>,
        selectedDeviceForLog: MutableState<Device?>,
        curLinkDevice: MutableState<Device?>,
        fileShareType: MutableState<FileShareType>,
        isHideFile: MutableState<Boolean>,
        isAllowUpload: MutableState<Boolean>,
        showBottomSheet: MutableState<Boolean>,
        curDevice: MutableState<SocketDevice?>,
        selectFileType: MutableState<Int>,
        sheetSnackbarHostState: SnackbarHostState,
        showFileSelector: MutableState<Boolean>,
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        fileState: FileState,
        showFileMergeDialog: MutableState<Boolean>,
        pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
        paddingValues: PaddingValues,
    ) {

        // BoxWithConstraints lets contentPane read the width and height left after the scaffold
        // padding.
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // 分享主界面
            contentPane(
                fileShareState,
                httpShareFileServer,
                localIpAddresses,
                scope,
                deviceState,
                navigator,
                socketDevices,
                category,
                isExpandLinkShare,
                openQrCodeDialog,
                snackbarHostState,
                showDeviceLogDialog,
                selectedDeviceForLog,
                curLinkDevice,
                fileShareType,
                isHideFile,
                isAllowUpload,
                showBottomSheet,
                curDevice,
                this
            )
        }

        // 是否就绪可分享的文件
        val isFileShareReady = curLinkDevice.value != null
                || curDevice.value != null
                || fileShareType.value == FileShareType.SYSTEM

        // The sheet and its effect exist only while the flag is set. The effect restarts when the
        // flag, either target or the type changes, so choosing a new target while the sheet is
        // open runs the existence check and the sync again.
        if (showBottomSheet.value) {
            // 检查文件是否存在
            LaunchedEffect(
                showBottomSheet.value, curLinkDevice.value, curDevice.value, fileShareType.value
            ) {
                // Every listed file is checked, not just the ticked ones; if fileSimpleInfosExist
                // reports false, the whole share attempt is cancelled and the sheet closes.
                val isAllExist = fileShareState.fileSimpleInfosExist(files)
                if (!isAllExist) {
                    // 取消分享
                    clearSelectionState(
                        fileSelectorSelection,
                        sheetSnackbarHostState,
                        showBottomSheet,
                        curLinkDevice,
                        curDevice,
                        fileShareType,
                        showFileSelector,
                        isAllowUpload
                    )
                    // Returning here skips syncFileShareState, so a cancelled attempt does not
                    // sync anything.
                    return@LaunchedEffect
                }

                // 分享模式准备就绪: the sheet takes the target's saved flags and files
                syncFileShareState(
                    isFileShareReady, fileShareState, files, checkedFiles, showBottomSheet, curLinkDevice,
                    fileShareType, curDevice, isHideFile, isAllowUpload, mutableStateOf(null), selectFileType
                )
            }

            // Dismissing clears both targets and the upload flag but keeps fileShareType and
            // isHideFile as they were.
            ModalBottomSheet(
                onDismissRequest = {
                    // 关闭底部弹窗的提示
                    sheetSnackbarHostState.currentSnackbarData?.dismiss()

                    // 取消文件分享
                    showBottomSheet.value = false
                    curLinkDevice.value = null
                    curDevice.value = null
                    isAllowUpload.value = false

                    // 防止下一次重新分享被上一次选择保留
                    fileSelectorSelection.clear()
                    // 关闭选择文件界面
                    showFileSelector.value = false
                },
                sheetState = sheetState,
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // 已分享的文件列表, with the sheet's own snackbar host and the share button
                    shareSheetContent(
                        fileShareState = fileShareState,
                        fileState = fileState,
                        fileShareType = fileShareType,
                        deviceState = deviceState,
                        scope = scope,
                        selectFileType = selectFileType,
                        files = files,
                        checkedFiles = checkedFiles,
                        sheetSnackbarHostState = sheetSnackbarHostState,
                        snackbarHostState = snackbarHostState,
                        showBottomSheet = showBottomSheet,
                        isFileShareReady = isFileShareReady,
                        curLinkDevice = curLinkDevice,
                        isHideFile = isHideFile,
                        isAllowUpload = isAllowUpload,
                        curDevice = curDevice
                    )
                }
            }
        }

        // The selector's result is applied through confirmFileSelection, which also closes the
        // dialog, so the new selection is in place once it is gone.
        if (showFileSelector.value) {

            // The dialog opens at the home path with a copy of fileSelectorSelection, which is
            // normally empty because it is cleared before opening.
            FileShareSelectFilesDialog(
                openPath = PathUtils.getHomePath(),
                initialSelectionUiState = FileSelectionUiState(fileSelectorSelection.toList()),
                onDismiss = {
                    closeFileSelector(fileSelectorSelection, showFileSelector)
                },
                onConfirm = { selection ->
                confirmFileSelection(
                    fileShareState = fileShareState,
                    fileSelectorSelection = fileSelectorSelection,
                    selectFileType = selectFileType,
                    showFileSelector = showFileSelector,
                    selectionUiState = selection,
                )
            })
        }

        // The counts are recomputed on each recomposition. existingCount is the list size, and the
        // incoming count skips files already listed, compared by equality. For example, a list [a,
        // b] with pending [b, c, c] gives 2 and 2, because each duplicate c is counted.
        if (showFileMergeDialog.value) {
            val existingCount = files.size
            val existingSet = files.toSet()
            val incoming = pendingIncomingFiles.value.orEmpty()
            val incomingCount = incoming.count { it !in existingSet }

            FileShareMergeDialog(
                existingCount = existingCount,
                uniqueIncomingCount = incomingCount,
                onCancel = {
                    dismissFileMergeDialog(fileShareState, pendingIncomingFiles, showFileMergeDialog)

                },
                onAppend = {
                    // 合并并去重
                    appendIncomingFiles(
                        fileShareState,
                        pendingIncomingFiles,
                        showFileMergeDialog
                    )
                },
                onReplace = {
                    // 清空后覆盖
                    replaceWithIncomingFiles(
                        fileShareState,
                        pendingIncomingFiles,
                        showFileMergeDialog
                    )
                },
            )
        }

        // The pair itself is passed to the dialog, and dismissing clears it.
        openQrCodeDialog.value?.let { qrCode ->
            FileShareQrCodeDialog(
                qrCode,
                onDismiss = { openQrCodeDialog.value = null },
            )
        }

        if (showDeviceLogDialog.value) {
            selectedDeviceForLog.value?.let { logDevice ->
                val deviceLog = fileShareState.deviceRequestLog[logDevice.id]
                // The paths start empty when the dialog first opens, and a different device
                // restarts the producer.
                val paths by produceState(initialValue = emptyList<String>(), logDevice) {
                    loadSharePaths(deviceLog, this)
                }

                // StringListUiState wraps the current value of paths.
                FileShareDeviceLogDialog(
                    device = logDevice,
                    pathsUiState = StringListUiState(paths),
                    onDismiss = { showDeviceLogDialog.value = false },
                )
            }
        }
    }
    // The item spans the whole grid row.
    private fun fileShareCategorySpan(
        columnCount: Int,
        spanScope: LazyGridItemSpanScope,
    ): GridItemSpan {
        // The item spans columnCount columns. Every caller passes the grid's own column count, so
        // the item takes the full row.
        return GridItemSpan(columnCount)
    }

    /**
     * Applies the same full-row span to the link-share header item.
     */
    private fun fileShareLinkShareItemsSpan(
        columnCount: Int,
        spanScope: LazyGridItemSpanScope,
    ): GridItemSpan = fileShareCategorySpan(columnCount, spanScope)

    @Composable
    private fun expandLinkShareIcon(
        isExpandLinkShare: MutableState<Boolean>,
    ) {
        // Shows ExpandLess while expanded and ExpandMore while collapsed; clicking the icon flips
        // the flag.
        Icon(
            imageVector =
            if (
                isExpandLinkShare.value
            ) {
                Icons.Default.ExpandLess
            } else {
                Icons.Default.ExpandMore
            },
            contentDescription = null,
            modifier =
            Modifier.clip(RoundedCornerShape(25.dp)).clickable {
                isExpandLinkShare.value = !isExpandLinkShare.value
            },
        )
    }

    @Composable
    private fun AnimatedVisibilityScope.fileShareLinkCardContent(
        fileShareState: FileShareState,
        httpShareFileServer: HttpShareFileServer,
        scope: CoroutineScope,
        localIpAddresses: State<List<String>>,
        openQrCodeDialog: MutableState<Pair<String, ImageRequest>?>,
        snackbarHostState: SnackbarHostState,
    ) {
        // The container receives the current address list; because the value is read here, a new
        // list from produceState recomposes this content.
        FileShareLinkCardContainer(
            fileShareState = fileShareState,
            httpShareFileServer = httpShareFileServer,
            localIpAddresses = localIpAddresses.value,
            onOpenQrCodeDialog = {
                openQrCodeDialog.value = it
            },
            onCopyLinkSnackbar = { message ->
                scope.launch {
                    // The message suspends until the snackbar is dismissed, so each copy runs in
                    // its own coroutine instead of blocking the click callback.
                    showLinkShareMessage(snackbarHostState, message)
                }
            },
        )
    }

    @Composable
    private fun LazyGridItemScope.fileShareLinkShareItem(
        isExpandLinkShare: MutableState<Boolean>,
        fileShareState: FileShareState,
        httpShareFileServer: HttpShareFileServer,
        scope: CoroutineScope,
        localIpAddresses: State<List<String>>,
        openQrCodeDialog: MutableState<Pair<String, ImageRequest>?>,
        snackbarHostState: SnackbarHostState,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppDrawerHeader(
                title = AppStrings.ui_share_link,
                modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                actions = { expandLinkShareIcon(isExpandLinkShare) },
            )
            // Only the card animates in and out; the header and its toggle stay visible.
            AnimatedVisibility(
                visible = isExpandLinkShare.value,
            ) {
                fileShareLinkCardContent(
                    fileShareState,
                    httpShareFileServer,
                    scope,
                    localIpAddresses,
                    openQrCodeDialog,
                    snackbarHostState,
                )
            }
        }
    }

    private fun categoryItemClick(
        cat: FileShareLikeCategory,
        category: MutableState<FileShareLikeCategory>,
    ) {
        category.value = cat
    }

    // Tab label followed by the number of distinct devices (by id) in that category.
    @Composable
    private fun linkShareCategoryLabel(
        cat: FileShareLikeCategory,
        fileShareState: FileShareState,
        label: String
    ) {
        // Devices are counted by distinct id, the same rule contentPane uses for its rows, so each
        // tab's number equals the rows that tab lists. For example, WAITING holding [A(id 1), A(id
        // 1), B(id 2)] shows a count of 2.
        val deviceCount = when (cat) {
            FileShareLikeCategory.WAITING -> fileShareState.pendingLinkShareDevices.distinctBy { it.id }.size
            FileShareLikeCategory.RUNNING -> fileShareState.authorizedLinkShareDevices.keys.distinctBy { it.id }.size
            FileShareLikeCategory.REJECTED -> fileShareState.rejectedLinkShareDevices.distinctBy { it.id }.size
        }
        // The label is followed directly by the count in parentheses, such as label(2).
        Text(text = "$label($deviceCount)")
    }

    @Composable
    private fun linkShareCategoryButtons(
        categoryDelegate: MutableState<FileShareLikeCategory>,
        fileShareState: FileShareState,
        scope: SingleChoiceSegmentedButtonRowScope
    ) {
        // The three pairs fix both the order and the index each button uses for its shape; count =
        // 3 matches the list length, so the outer corners fall on the first and last buttons.
        listOf(
            FileShareLikeCategory.WAITING to AppStrings.ui_wait,
            FileShareLikeCategory.RUNNING to AppStrings.ui_allow,
            FileShareLikeCategory.REJECTED to AppStrings.ui_reject
        ).forEachIndexed { index, (cat, labelString) ->
            val selected = categoryDelegate.value == cat
            val currentCat = cat
            scope.SegmentedButton(
                selected = selected,
                onClick = { categoryDelegate.value = currentCat },
                shape = SegmentedButtonDefaults.itemShape(
                    index = index,
                    count = 3
                )
            ) {
                linkShareCategoryLabel(currentCat, fileShareState, labelString)
            }
        }
    }

    @Composable
    private fun LazyGridItemScope.linkShareCategoryRow(
        categoryDelegate: MutableState<FileShareLikeCategory>,
        fileShareState: FileShareState
    ) {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.padding(16.dp)) {
            linkShareCategoryButtons(categoryDelegate, fileShareState, this)
        }
    }

    /**
     * Keys a link-share row by device id alone.
     */
    private fun linkShareDeviceKey(device: Device): Any = device.id

    // Makes the item span the whole row of the grid.
    private fun LazyGridItemSpanScope.otherDeviceItemSpan(columnCount: Int): GridItemSpan =
        GridItemSpan(columnCount)

    private fun LazyGridScope.fileShareOtherDeviceItems(
        showSectionDivider: Boolean,
        deviceStatusList: List<SocketDevice>,
        deviceState: DeviceState,
        navigator: AppNavigator,
        fileShareState: FileShareState,
        scope: CoroutineScope,
        snackbarHostState: SnackbarHostState,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        isHideFile: MutableState<Boolean>,
        showBottomSheet: MutableState<Boolean>,
        columnCount: Int,
    ) {
        // The divider and header form one grid item, so they always scroll and recycle together.
        // Its span comes from otherDeviceItemSpan with the column count, so it can cover the full
        // row above the device cells.
        item(span = { otherDeviceItemSpan(columnCount) }) {
            // The divider form adds 16 dp above the divider when the device list is empty, and
            // always adds 16 dp below it.
            Column {
                if (showSectionDivider) {
                    if (deviceStatusList.isEmpty()) {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
                AppDrawerHeader(
                    title = AppStrings.ui_share_other_devices,
                    // With a divider above, the header keeps its own default spacing
                    modifier = if (showSectionDivider) {
                        null
                    } else {
                        Modifier.padding(
                            start = 16.dp,
                            end = 16.dp,
                            bottom = 12.dp
                        )
                    },
                    actions = {
                        FileShareActions(
                            deviceState = deviceState,
                            navigator = navigator
                        )
                    }
                )
            }
        }

        // Items are addressed by index, so the key and content type lambdas look up the same
        // device as the row.
        items(
            count = deviceStatusList.size,
            key = { index -> fileShareOtherDeviceKey(deviceStatusList[index]) },
            contentType = { index -> fileShareOtherDeviceContentType(deviceStatusList[index]) },
        ) { index ->
            val device = deviceStatusList[index]
            // Status and message are looked up by device id, and either can be null.
            val status = fileShareState.sendFile[device.id]
            val message = fileShareState.sendFileMessage[device.id]
            val deviceSelect = remember(deviceState, device) {
                CancelDeviceShareAction(deviceState, device)
            }
            val deviceAction = remember(fileShareState, device, scope, deviceState) {
                OtherDeviceTapAction(
                    fileShareState,
                    device,
                    scope,
                    deviceState,
                    snackbarHostState,
                    curDevice,
                    fileShareType,
                    isHideFile,
                    showBottomSheet
                )
            }
            ShareToDeviceListItem(
                device,
                status,
                message,
                deviceSelect,
                deviceAction,
            )
        }
    }

    /**
     * The key is "transport:id", so the same id on two transports gives two separate rows. For
     * example, id 7 on transport T gives "T:7".
     */
    private fun fileShareOtherDeviceKey(device: SocketDevice): Any {
        val deviceId = device.id
        val transportType = device.transportType
        return "$transportType:$deviceId"
    }

    /**
     * Every row shares one content type, so Compose can reuse a row's composition for any other
     * device.
     */
    private fun fileShareOtherDeviceContentType(it: SocketDevice): Any = "share-device"

        /**
         * These accessors each read or write one holder's value and add no logic.
         */
        private fun readPaths(paths: State<List<String?>?>): List<String?>? {
            return paths.value
        }

        private fun readLocalIpAddresses(localIpAddresses: State<List<String?>?>): List<String?>? {
            return localIpAddresses.value
        }

        private fun readPendingIncomingFiles(pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>): List<FileSimpleInfo>? {
            return pendingIncomingFiles.value
        }

        private fun writePendingIncomingFiles(
            pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
            list: List<FileSimpleInfo>?
        ) {
            pendingIncomingFiles.value = list
        }

        private fun readShowFileMergeDialog(showFileMergeDialog: MutableState<Boolean>): Boolean {
            return showFileMergeDialog.value
        }

        private fun writeShowFileMergeDialog(
            showFileMergeDialog: MutableState<Boolean>,
            value: Boolean
        ) {
            showFileMergeDialog.value = value
        }

        // Takes the device's request log out of the state and clears it in the background.
        internal fun clearDeviceAccessLog(fileShareState: FileShareState, scope: CoroutineScope, device: Device) {
            // Removing the log first means later lookups by id, such as the log dialog's, find
            // nothing at once. The removed log is cleared afterwards in a Dispatchers.Default
            // coroutine, and nothing is launched when the device had no log.
            val log = fileShareState.deviceRequestLog.remove(device.id)
            log?.let {
                scope.launch(Dispatchers.Default) { it.clear() }
            }
        }

        private fun readAutoUpdateLinkShareFiles(autoUpdateLinkShareFiles: State<Boolean>): Boolean {
            return autoUpdateLinkShareFiles.value
        }

        private fun readAutoUpdateDeviceShareFiles(autoUpdateDeviceShareFiles: State<Boolean>): Boolean {
            return autoUpdateDeviceShareFiles.value
        }

        private fun readPreviousShareFiles(previousShareFiles: MutableState<List<FileSimpleInfo>?>): List<FileSimpleInfo>? {
            return previousShareFiles.value
        }

        private fun writePreviousShareFiles(
            previousShareFiles: MutableState<List<FileSimpleInfo>?>,
            list: List<FileSimpleInfo>?
        ) {
            previousShareFiles.value = list
        }

        internal fun synchronizeCurrentShareFiles(
            fileShareState: FileShareState,
            autoUpdateLinkShareFiles: State<Boolean>,
            autoUpdateDeviceShareFiles: State<Boolean>,
        ) {
            // One copy feeds both syncs, so they see the same list even if it changes in the
            // meantime. Each sync runs only when its setting is on, and with both off nothing
            // happens.
            val fileSnapshot = fileShareState.files.toList()
            if (readAutoUpdateLinkShareFiles(autoUpdateLinkShareFiles)) {
                fileShareState.syncAuthorizedLinkShareFiles(fileSnapshot)
            }
            if (readAutoUpdateDeviceShareFiles(autoUpdateDeviceShareFiles)) {
                fileShareState.syncShareToDeviceFiles(fileSnapshot)
            }
        }

        private fun readIsExpandLinkShare(isExpandLinkShare: MutableState<Boolean>): Boolean {
            return isExpandLinkShare.value
        }

        private fun writeIsExpandLinkShare(isExpandLinkShare: MutableState<Boolean>, value: Boolean) {
            isExpandLinkShare.value = value
        }

        private fun readSelectFileType(selectFileType: MutableState<Int>): Int {
            return selectFileType.value
        }

        private fun writeSelectFileType(selectFileType: MutableState<Int>, value: Int) {
            selectFileType.value = value
        }

        private fun readIsHideFile(isHideFile: MutableState<Boolean>): Boolean {
            return isHideFile.value
        }

        private fun writeIsHideFile(isHideFile: MutableState<Boolean>, value: Boolean) {
            isHideFile.value = value
        }

        private fun readIsAllowUpload(isAllowUpload: MutableState<Boolean>): Boolean {
            return isAllowUpload.value
        }

        private fun writeIsAllowUpload(isAllowUpload: MutableState<Boolean>, value: Boolean) {
            isAllowUpload.value = value
        }

        private fun readCategory(category: MutableState<FileShareLikeCategory?>): FileShareLikeCategory? {
            return category.value
        }

        private fun writeCategory(
            category: MutableState<FileShareLikeCategory?>,
            value: FileShareLikeCategory
        ) {
            category.value = value
        }

        private fun readOpenQrCodeDialog(openQrCodeDialog: MutableState<Pair<String?, ImageRequest?>?>): Pair<String?, ImageRequest?>? {
            return openQrCodeDialog.value
        }

        private fun writeOpenQrCodeDialog(
            openQrCodeDialog: MutableState<Pair<String?, ImageRequest?>?>,
            pair: Pair<String?, ImageRequest?>
        ) {
            openQrCodeDialog.value = pair
        }

        private fun readCurLinkDevice(curLinkDevice: MutableState<Device?>): Device? {
            return curLinkDevice.value
        }

        private fun writeCurLinkDevice(curLinkDevice: MutableState<Device?>, device: Device?) {
            curLinkDevice.value = device
        }

        private fun readShowDeviceLogDialog(showDeviceLogDialog: MutableState<Boolean>): Boolean {
            return showDeviceLogDialog.value
        }

        private fun writeShowDeviceLogDialog(
            showDeviceLogDialog: MutableState<Boolean>,
            value: Boolean
        ) {
            showDeviceLogDialog.value = value
        }

        private fun readSelectedDeviceForLog(selectedDeviceForLog: MutableState<Device?>): Device? {
            return selectedDeviceForLog.value
        }

        private fun writeSelectedDeviceForLog(
            selectedDeviceForLog: MutableState<Device?>,
            device: Device?
        ) {
            selectedDeviceForLog.value = device
        }

        private fun readCurDevice(curDevice: MutableState<SocketDevice?>): SocketDevice? {
            return curDevice.value
        }

        private fun writeCurDevice(
            curDevice: MutableState<SocketDevice?>,
            device: SocketDevice?
        ) {
            curDevice.value = device
        }
    @Composable
    private fun BoxWithConstraintsScope.showSelectionAndChips(
        selectionButtons: @Composable () -> Unit,
        optionChips: @Composable (Modifier) -> Unit,
    ) {
        // Narrow layouts stack the buttons above the chips; wider ones place them side by side
        if (maxWidth < 520.dp) {
            // Below 520 dp the buttons sit above the chips, and the chips take the full width.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                selectionButtons()
                optionChips(Modifier.fillMaxWidth())
            }
        } else {
            // At 520 dp and wider, both pieces share one row pushed to opposite edges.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                selectionButtons()
                optionChips(Modifier.align(Alignment.CenterVertically))
            }
        }
    }

    /**
     * For example, protocol P, protocolId 3 and path /x give "P:3:/x". LazyColumn requires each
     * key to be unique among its items.
     */
    private fun fileKey(file: FileSimpleInfo): String {
        return "${file.protocol}:${file.protocolId}:${file.path}"
    }

    // Row of action icons (add device, manage, history) shown with the other-device items.
    @Composable
    private fun FileShareActions(deviceState: DeviceState, navigator: AppNavigator) {
        // Shows three icons in a row; only the add icon is clipped to rounded corners.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Sets the device-add flag on deviceState; the click lambda is remembered with
            // deviceState as its key.
            Icon(
                Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier
                    .clip(RoundedCornerShape(25.dp))
                    .clickable(onClick = remember(deviceState) {
                        { deviceState.updateDeviceAdd(true) }
                    }),
            )
            Spacer(
                Modifier.width(8.dp)
            )
            // The settings icon pushes FileShareManageScreen, and the history icon pushes
            // FileShareHistoryScreen.
            Icon(
                Icons.Default.Settings,
                contentDescription = null,
                modifier = Modifier
                    .clickable(onClick = remember(navigator) {
                        { navigator.push(FileShareManageScreen()) }
                    }),
            )
            Spacer(
                Modifier.width(8.dp)
            )
            Icon(
                Icons.Default.History,
                contentDescription = null,
                modifier = Modifier
                    .clickable(onClick = remember(navigator) {
                        { navigator.push(FileShareHistoryScreen()) }
                    }),
            )
        }

    }

    /**
     * The sheet's share button: gives the checked files to the chosen visitor with the hide flag and
     * upload permission, answering its pending upload request, or hands them to the system.
     */
    private fun buttonClick(
        fileShareState: FileShareState,
        deviceState: DeviceState,
        scope: CoroutineScope,
        fileShareType: MutableState<FileShareType>,
        curLinkDevice: MutableState<Device?>,
        isHideFile: MutableState<Boolean>,
        isAllowUpload: MutableState<Boolean>,
        curDevice: MutableState<SocketDevice?>,
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        snackbarHostState: SnackbarHostState,
        showBottomSheet: MutableState<Boolean>,
    ) {
        // Each branch either returns early, which keeps the sheet open, or falls through to close
        // it.
        when (fileShareType.value) {
            FileShareType.LINK -> {
                // With no link target, the function returns and the sheet stays open.
                val device = curLinkDevice.value ?: return
                // The visitor is authorized with the current hide and upload flags and a copy of
                // the ticked files.
                fileShareState.authorizeLinkShareDevice(device, isHideFile.value, isAllowUpload.value, checkedFiles.toList(), true)
                // Without upload permission, a pending upload request from this visitor, matched
                // by id, is rejected at once instead of staying in the pending set.
                if (!isAllowUpload.value && fileShareState.pendingLinkShareUploadDevices.any { it.id == device.id }) {
                    fileShareState.rejectLinkShareUploadDevice(device.id)
                }
            }

            // A false result from shareSystemItems keeps the sheet open and shows
            // ui_system_share_unavailable.
            FileShareType.SYSTEM -> if (!shareSystemItems(resolveSystemShareItems(checkedFiles))) {
                scope.launch { snackbarHostState.showLatestSnackbar(AppStrings.ui_system_share_unavailable) }
                return
            }

            FileShareType.DEVICE -> {
                val device = curDevice.value ?: return
                // The hide flag and a copy of the ticked files are stored under the device id
                // before the share to that device starts.
                fileShareState.shareToDevices[device.id] = isHideFile.value to checkedFiles.toList()
                deviceState.share(device)
            }

            FileShareType.NONE -> return
        }
        // This line is reached only after a LINK share, a successful SYSTEM share or a DEVICE
        // share.
        showBottomSheet.value = false
    }

    /** Ticks every listed file. */
    internal fun selectAllFiles(fileShareState: FileShareState, selectFileType: MutableState<Int>) {
        // Clearing first avoids duplicate entries; afterwards the sizes match, so the marker
        // becomes 0 for a non-empty list.
        fileShareState.checkedFiles.clear()
        fileShareState.checkedFiles.addAll(fileShareState.files)
        refreshSelectionState(fileShareState, selectFileType)
    }

    /** Ticks the unticked files and unticks the ticked ones. */
    internal fun invertFileSelection(fileShareState: FileShareState, selectFileType: MutableState<Int>) {
        // For example, files [a, b, c] with [a] ticked leave [b, c] ticked; with all three ticked,
        // none remain and the marker drops to -1.
        val unchecked = fileShareState.files.filter { it !in fileShareState.checkedFiles }
        fileShareState.checkedFiles.clear()
        fileShareState.checkedFiles.addAll(unchecked)
        refreshSelectionState(fileShareState, selectFileType)
    }

    @Composable
    private fun selectionButtonsContent(
        fileShareState: FileShareState,
        files: SnapshotStateList<FileSimpleInfo>,
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        selectFileType: MutableState<Int>,
    ) {
        // Select all appears chosen when the marker is 0; Invert never appears chosen.
        SingleChoiceSegmentedButtonRow {
            SegmentedButton(
                selected = selectFileType.value == 0,
                onClick = { selectAllFiles(fileShareState, selectFileType) },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2)
            ) { Text(AppStrings.ui_select_all) }
            SegmentedButton(
                selected = false,
                onClick = { invertFileSelection(fileShareState, selectFileType) },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2)
            ) { Text(AppStrings.ui_invert_selection) }
        }
    }

    /** One row per listed file: tick toggle, name and path, remove button. */
    private fun lazyListContent(
        files: SnapshotStateList<FileSimpleInfo>,
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        fileShareState: FileShareState,
        fileState: FileState,
        selectFileType: MutableState<Int>,
        scope: CoroutineScope,
        sheetSnackbarHostState: SnackbarHostState,
        listScope: LazyListScope,
    ) {
        // Rows are keyed by fileKey, and each row's tick shows whether the file is in
        // checkedFiles.
        listScope.items(files, key = { fileKey(it) }) { file ->
            ListItem(
                headlineContent = { Text(file.name) },
                supportingContent = { Text(file.path) },
                leadingContent = { FileSelectToggle(file in checkedFiles, checkedFiles, fileShareState, file, selectFileType) },
                trailingContent = {
                    FileRemoveButton(files, scope, checkedFiles, fileShareState, file, sheetSnackbarHostState, selectFileType)
                },
            )
        }
    }
}
