package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SheetValue
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.teldalor.ui.components.scaffold.AppScaffold
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.navigation.LocalAppNavigator
import com.teldalor.ui.navigation.currentOrThrow
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareType
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.ui.state.settings.SettingsState
import kotlin.collections.emptyList
import org.koin.compose.koinInject

// Reads the navigator, the injected states and the remembered UI state, then lays out the share scaffold.
data object FileShareScreen : AppScreenRoute {
    @Composable
    override fun Content() {
        val navigator = LocalAppNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        val deviceState = koinInject<DeviceState>()
        val fileState = koinInject<FileState>()
        val fileShareState = koinInject<FileShareState>()
        val settingsState = koinInject<SettingsState>()
        // Remembered per fileShareState so the lambda keeps one identity across recompositions. A
        // fresh lambda each time would change the DisposableEffect key below and re-register the
        // drop receiver on every recomposition.
        val shareListDropReceiver =
            remember(fileShareState) {
                { droppedFiles: List<Any?> ->
                    handleDroppedFiles(
                        fileShareState = fileShareState,
                        droppedFiles = droppedFiles
                    )
                }
            }

        // Re-runs only when the receiver changes, which means only when fileShareState changes.
        // The call is the block's last expression, so it must yield the DisposableEffectResult
        // that undoes the registration.
        DisposableEffect(shareListDropReceiver) {
            shareListDropEffect(
                shareListDropReceiver = shareListDropReceiver,
                fileShareState = fileShareState
            )
        }

        // Starts with an empty list so the body can render before any address is collected.
        // Collection is cancelled when the screen leaves composition.
        val localIpList =
            produceState(
                initialValue = emptyList<String>()
            ) {
                collectLocalIpAddresses()
            }
        val pendingIncomingFiles = remember { mutableStateOf<List<Any?>?>(null) }
        val showFileMergeDialog = remember { mutableStateOf(false) }
        val files = fileShareState.files
        val checkedFiles = fileShareState.checkedFiles
        val autoUpdateLinkShareFilesState =
            settingsState.easyFileShareAutoUpdateLinkShareFiles.collectAsState()
        val autoUpdateDeviceShareFilesState =
            settingsState.easyFileShareAutoUpdateDeviceShareFiles.collectAsState()
        // The key is a copy of the list taken at this recomposition. List keys compare by
        // contents, so the sync effect restarts only when the shared files actually differ, or
        // when either auto-update setting flips.
        val currentShareFiles = files.toList()
        val autoUpdateLinkShareFiles = isAutoUpdateLinkShareFiles(autoUpdateLinkShareFilesState)
        val autoUpdateDeviceShareFiles =
            isAutoUpdateDeviceShareFiles(autoUpdateDeviceShareFilesState)
        // Starts as null and survives recomposition. The first sync has no earlier list to compare
        // against.
        val previousShareFiles = remember<MutableState<List<Any?>?>> { mutableStateOf(null) }
        val snackbarHostState = remember { SnackbarHostState() }
        // This host is passed only into the body, separate from the scaffold host. Messages raised
        // inside the sheet therefore queue apart from screen-level ones.
        val sheetSnackbarHostState = remember { SnackbarHostState() }

        // A key change cancels the running sync before a new one starts. Only the latest file list
        // and settings are ever processed.
        LaunchedEffect(currentShareFiles, autoUpdateLinkShareFiles, autoUpdateDeviceShareFiles) {
            syncShareFiles(
                currentShareFiles = currentShareFiles,
                fileShareState = fileShareState,
                snackbarHostState = snackbarHostState,
                previousShareFiles = previousShareFiles,
                pendingIncomingFiles = pendingIncomingFiles,
                autoUpdateLinkShareFiles = autoUpdateLinkShareFiles,
                autoUpdateDeviceShareFiles = autoUpdateDeviceShareFiles
            )
        }
        // Sorting by the string form gives a stable order however the devices are stored. The list
        // is rebuilt on every recomposition.
        val socketDevices =
            deviceState.socketDevices.sortedBy { it.toString() }
        val isExpandLinkShare = remember { mutableStateOf(true) }
        val openQrCodeDialog = remember { mutableStateOf<Any?>(null) }
        val selectFileType = remember { mutableStateOf(-1) }
        val isHideFile = remember { mutableStateOf(false) }
        val isAllowUpload = remember { mutableStateOf(false) }
        val category = remember { mutableStateOf(FileShareLikeCategory.WAITING) }
        val curLinkDevice = remember { mutableStateOf<Any?>(null) }
        val showDeviceLogDialog = remember { mutableStateOf(false) }
        val selectedDeviceForLog = remember { mutableStateOf<Any?>(null) }
        val httpShareFileServer = fileShareState.httpServer
        val curDevice = remember<MutableState<Any?>> { mutableStateOf(null) }
        val incomingFiles = fileShareState.incomingFiles
        // Restarts only when fileShareState.incomingFiles yields a value unequal to the previous
        // key. The watcher shares pendingIncomingFiles with the sync effect above.
        LaunchedEffect(incomingFiles) {
            watchIncomingFiles(
                fileShareState = fileShareState,
                pendingIncomingFiles = pendingIncomingFiles,
                showFileMergeDialog = showFileMergeDialog
            )
        }
        // The sheet begins hidden. Whether it is shown is tracked separately in showBottomSheet.
        val sheetState = rememberBottomSheetState(initialValue = SheetValue.Hidden)
        val showBottomSheet = remember { mutableStateOf(false) }
        val fileShareType = remember { mutableStateOf(FileShareType.NONE) }
        val showFileSelector = remember { mutableStateOf(false) }
        // A snapshot list, so adding or removing a selection recomposes its readers.
        val fileSelectorSelection = remember { mutableStateListOf<Any?>() }

        // The Unit key runs this once each time the screen enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            hideFileSelection(
                fileShareState = fileShareState,
                isHideFile = isHideFile
            )
        }
        AppScaffold(
            topBar = {
                scaffoldContent(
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
                fileSelectorContent(
                    fileSelectorSelection = fileSelectorSelection,
                    curLinkDevice = curLinkDevice,
                    curDevice = curDevice,
                    fileShareType = fileShareType,
                    showFileSelector = showFileSelector
                )
            }
        ) { paddingValues ->
            bodyContent(
                fileShareState = fileShareState,
                files = files,
                sheetState = sheetState,
                fileSelectorSelection = fileSelectorSelection,
                httpShareFileServer = httpShareFileServer,
                localIpList = localIpList,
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

}
