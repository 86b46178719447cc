package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.service.http.server.HttpShareFileServer
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareType
import com.teldalor.ui.state.main.DeviceState
import kotlinx.coroutines.CoroutineScope

// Composables of the file share screen for the top app bar, its badged share
// button and bottom sheet toggle, the snackbar host, the floating action
// button, and the lazy grid sections that list link shares and other devices.
// The members below are declared elsewhere in this class and are used here:
//   private fun setCurLinkDevice(curLinkDevice: MutableState<Device?>, device: Device?)
//   private fun setCurDevice(curDevice: MutableState<SocketDevice?>, device: SocketDevice?)
//   private fun isBottomSheetShown(showBottomSheet: MutableState<Boolean>): Boolean
//   private fun setBottomSheetShown(showBottomSheet: MutableState<Boolean>, shown: Boolean)
//   private fun setFileShareType(fileShareType: MutableState<FileShareType>, type: FileShareType)
//   private fun refreshSelectionState(fileShareState: FileShareState, selectFileType: MutableState<Int>)
//   fileShareLinkShareItems, fileShareOtherDeviceItems, topAppBarNavigation, launchFileSelector, fabIconLambda
object FileShareScreen : AppScreenRoute {

    /**
     * The title is kept in a val, so the same lambda instance is passed to TopAppBar on every
     * recomposition.
     */
    private val topAppBarTitleLambda: @Composable () -> Unit = {
        Text(
            text = I18nConstants.Files.FileShareTitle.toLanguageString(),
            style = MaterialTheme.typography.titleLarge,
        )
    }

    @Composable
    private fun RowScope.badgeCount(files: SnapshotStateList<Uri?>) {
        // The count is capped at two digits plus a plus sign. For example, 99 files show "99" and
        // 150 files show "99+". Null entries in the list are counted as well.
        Text(text = if (files.size > 99) "99+" else files.size.toString())
    }

    @Composable
    private fun BoxScope.badgeSlot(
        showBottomSheet: MutableState<Boolean>,
        files: SnapshotStateList<Uri?>,
    ) {
        // The badge is hidden while the bottom sheet is open, so the count never shows next to the
        // close icon.
        if (isBottomSheetShown(showBottomSheet)) return
        Badge { badgeCount(files) }
    }

    @Composable
    private fun shareIcon(showBottomSheet: MutableState<Boolean>) {
        Icon(
            imageVector = if (!isBottomSheetShown(showBottomSheet)) {
                Icons.Default.Description
            } else {
                Icons.Default.Close
            },
            contentDescription = null,
        )
    }

    @Composable
    private fun shareIconButton(
        checkedFiles: SnapshotStateList<Uri?>,
        fileShareState: FileShareState,
        showBottomSheet: MutableState<Boolean>,
        curLinkDevice: MutableState<Device?>,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        selectFileType: MutableState<Int>,
    ) {
        // The click lambda is rebuilt only when checkedFiles or fileShareState change. Between
        // those changes, the same lambda instance is reused across recompositions.
        IconButton(
            onClick = remember(checkedFiles, fileShareState) {
                {
                    // Toggles the sheet, then resets the link device, socket device and share type
                    // to NONE. This way, opening or closing the sheet always starts with no target
                    // chosen.
                    setBottomSheetShown(showBottomSheet, !isBottomSheetShown(showBottomSheet))
                    setCurLinkDevice(curLinkDevice, null)
                    setCurDevice(curDevice, null)
                    setFileShareType(fileShareType, FileShareType.NONE)
                    // The checked files are cleared before the selection state is refreshed, so
                    // the refresh sees an empty selection.
                    checkedFiles.clear()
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
        files: SnapshotStateList<Uri?>,
        checkedFiles: SnapshotStateList<Uri?>,
        fileShareState: FileShareState,
        curLinkDevice: MutableState<Device?>,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        selectFileType: MutableState<Int>,
    ) {
        // The badge slot and the button share the same showBottomSheet state, so the badge and the
        // icon switch together.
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
        files: SnapshotStateList<Uri?>,
        checkedFiles: SnapshotStateList<Uri?>,
        fileShareState: FileShareState,
        curLinkDevice: MutableState<Device?>,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        selectFileType: MutableState<Int>,
    ) {
        // This only forwards to topBarBadge, so the badged share button is the single item among
        // the bar actions.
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
        files: SnapshotStateList<Uri?>,
        checkedFiles: SnapshotStateList<Uri?>,
        curLinkDevice: MutableState<Device?>,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        selectFileType: MutableState<Int>,
    ) {
        // The navigation icon gets the server, navigator and scope, while the actions get only the
        // sheet and selection state.
        TopAppBar(
            title = topAppBarTitleLambda,
            navigationIcon = {
                topAppBarNavigation(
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

    /**
     * The FAB opens the file selector through launchFileSelector. It hands over the current link
     * device, socket device and share type, so the selector knows the current share target.
     */
    @Composable
    private fun fabContent(
        fileSelectorSelection: SnapshotStateList<Uri?>,
        curLinkDevice: MutableState<Device?>,
        curDevice: MutableState<SocketDevice?>,
        fileShareType: MutableState<FileShareType>,
        showFileSelector: MutableState<Boolean>,
    ) {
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
            content = fabIconLambda,
        )
    }

    // Link shares and other devices in one grid, one column each.
    private fun LazyGridScope.linkShareAndOtherDeviceGridSection(
        deviceStatusList: List<Pair<Device, DeviceStatus>>,
        isExpandLinkShare: MutableState<Boolean>,
        fileShareState: FileShareState,
        httpShareFileServer: HttpShareFileServer,
        scope: CoroutineScope,
        localIpAddresses: State<List<String>>,
        openQrCodeDialog: MutableState<Pair<String, Boolean>?>,
        snackbarHostState: SnackbarHostState,
        category: MutableState<DeviceCategory?>,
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
        // Link shares are emitted before other devices, so they appear first in the shared grid.
        fileShareLinkShareItems(
            linkShareColumnNum = 1,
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
        )
        // inSingleGrid = true tells the device items that they share one grid with the link shares
        // above. The column count is fixed at 1 here.
        fileShareOtherDeviceItems(
            deviceColumnNum = 1,
            socketDevices = socketDevices,
            deviceStatusList = deviceStatusList,
            deviceState = deviceState,
            navigator = navigator,
            fileShareState = fileShareState,
            scope = scope,
            snackbarHostState = snackbarHostState,
            curDevice = curDevice,
            fileShareType = fileShareType,
            isHideFile = isHideFile,
            showBottomSheet = showBottomSheet,
            inSingleGrid = true,
        )
    }

    /**
     * Link shares alone, always in one column.
     */
    private fun LazyGridScope.linkShareGridSection(
        deviceStatusList: List<Pair<Device, DeviceStatus>>,
        isExpandLinkShare: MutableState<Boolean>,
        fileShareState: FileShareState,
        httpShareFileServer: HttpShareFileServer,
        scope: CoroutineScope,
        localIpAddresses: State<List<String>>,
        openQrCodeDialog: MutableState<Pair<String, Boolean>?>,
        snackbarHostState: SnackbarHostState,
        category: MutableState<DeviceCategory?>,
        showDeviceLogDialog: MutableState<Boolean>,
        selectedDeviceForLog: MutableState<Device?>,
        curLinkDevice: MutableState<Device?>,
        fileShareType: MutableState<FileShareType>,
        isHideFile: MutableState<Boolean>,
        isAllowUpload: MutableState<Boolean>,
        showBottomSheet: MutableState<Boolean>,
    ) {
        fileShareLinkShareItems(
            linkShareColumnNum = 1,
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
        )
    }

    /**
     * Other devices alone, with the caller's column count passed through. inSingleGrid = false
     * marks that no link shares come before them in this grid.
     */
    private fun LazyGridScope.otherDeviceGridSection(
        deviceColumnCount: Int,
        socketDevices: List<SocketDevice>,
        deviceStatusList: List<Pair<Device, DeviceStatus>>,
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
        fileShareOtherDeviceItems(
            deviceColumnNum = deviceColumnCount,
            socketDevices = socketDevices,
            deviceStatusList = deviceStatusList,
            deviceState = deviceState,
            navigator = navigator,
            fileShareState = fileShareState,
            scope = scope,
            snackbarHostState = snackbarHostState,
            curDevice = curDevice,
            fileShareType = fileShareType,
            isHideFile = isHideFile,
            showBottomSheet = showBottomSheet,
            inSingleGrid = false,
        )
    }
}
