package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.data.main.device.Device
import com.teldalor.service.http.server.HttpShareFileServer
import com.teldalor.ui.components.grid.getGridListFabPadding
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareType
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.utils.WindowSizeClass
import com.teldalor.utils.calculateGridColumnCount
import com.teldalor.utils.calculateWindowSizeClass
import kotlinx.coroutines.CoroutineScope

class FileShareScreen : AppScreenRoute {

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
        showQrCodeDialogDelegate: MutableState<Boolean>,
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
        // Compact mode depends on both the width and the height of the available space.
        val isCompactMode = calculateWindowSizeClass(boxWithConstraintsScope.maxWidth, boxWithConstraintsScope.maxHeight) == WindowSizeClass.Compact
        // The bottom padding keeps the last cards from sitting under the floating action button.
        val contentPadding = PaddingValues(bottom = getGridListFabPadding())

        val selectedCategory = categoryDelegate.value
        // This is an exhaustive `when` used as a value, so adding a category will not compile
        // until it is mapped here.
        val currentDevicesByCategory = when (selectedCategory) {
            FileShareLikeCategory.WAITING -> fileShareState.pendingLinkShareDevices
            // Authorized devices are held as map keys, so only the keys become cards here.
            FileShareLikeCategory.RUNNING -> fileShareState.authorizedLinkShareDevices.keys
            FileShareLikeCategory.REJECTED -> fileShareState.rejectedLinkShareDevices
        }
        // Every category source goes through a list so the three sources yield one type. Entries
        // sharing an id collapse to the first one, so a device is never shown twice.
        val linkCards = currentDevicesByCategory.toList().distinctBy(Device::id)

        if (isCompactMode) {
            // Because `linkCards` is a key and lists compare by content, a recomposition with the
            // same devices reuses the built item content. The delegates are not keys. They are
            // passed as state holders and read when the items run.
            val linkCardsItems = remember(fileShareState, httpShareFileServer, localIpAddressesDelegate, scope, linkCards, deviceState, navigator, socketDevices) {
                linkCardsGrid(
                    devices = linkCards,
                    isExpandLinkShareDelegate = isExpandLinkShareDelegate,
                    fileShareState = fileShareState,
                    httpShareFileServer = httpShareFileServer,
                    scope = scope,
                    localIpAddressesDelegate = localIpAddressesDelegate,
                    showQrCodeDialogDelegate = showQrCodeDialogDelegate,
                    snackbarHostState = snackbarHostState,
                    categoryDelegate = categoryDelegate,
                    showDeviceLogDialogDelegate = showDeviceLogDialogDelegate,
                    selectedDeviceForLogDelegate = selectedDeviceForLogDelegate,
                    curLinkDeviceDelegate = curLinkDeviceDelegate,
                    fileShareTypeDelegate = fileShareTypeDelegate,
                    isHideFileDelegate = isHideFileDelegate,
                    isAllowUploadDelegate = isAllowUploadDelegate,
                    showBottomSheetDelegate = showBottomSheetDelegate,
                    socketDevices = socketDevices,
                    deviceState = deviceState,
                    navigator = navigator,
                    curDeviceDelegate = curDeviceDelegate,
                )
            }

            LazyVerticalGrid(
                columns = GridCells.Fixed(1),
                contentPadding = contentPadding,
                content = linkCardsItems,
            )
            // Returning early keeps the two-pane layout below from also being emitted in compact
            // mode.
            return
        }

        val innerListWidth = 360.dp
        // The side grid's column count is worked out from the width left after the fixed list. For
        // example, a 1000dp wide box leaves 640dp for the grid.
        val gridColumnCount = calculateGridColumnCount(boxWithConstraintsScope.maxWidth - innerListWidth, boxWithConstraintsScope.maxHeight)

        Row(modifier = Modifier.fillMaxSize()) {
            // The keys cover only the plain values that `deviceCardsGrid` receives. The mutable
            // delegates stay the same objects across recompositions.
            val deviceCardsItems = remember(fileShareState, httpShareFileServer, localIpAddressesDelegate, scope, linkCards) {
                deviceCardsGrid(
                    devices = linkCards,
                    isExpandLinkShareDelegate = isExpandLinkShareDelegate,
                    fileShareState = fileShareState,
                    httpShareFileServer = httpShareFileServer,
                    scope = scope,
                    localIpAddressesDelegate = localIpAddressesDelegate,
                    showQrCodeDialogDelegate = showQrCodeDialogDelegate,
                    snackbarHostState = snackbarHostState,
                    categoryDelegate = categoryDelegate,
                    showDeviceLogDialogDelegate = showDeviceLogDialogDelegate,
                    selectedDeviceForLogDelegate = selectedDeviceForLogDelegate,
                    curLinkDeviceDelegate = curLinkDeviceDelegate,
                    fileShareTypeDelegate = fileShareTypeDelegate,
                    isHideFileDelegate = isHideFileDelegate,
                    isAllowUploadDelegate = isAllowUploadDelegate,
                    showBottomSheetDelegate = showBottomSheetDelegate,
                )
            }

            // The fixed-width list keeps its 360dp no matter the window size. The remaining width
            // goes to the side grid.
            LazyVerticalGrid(
                columns = GridCells.Fixed(1),
                modifier = Modifier
                    .width(innerListWidth)
                    .fillMaxHeight(),
                contentPadding = contentPadding,
                content = deviceCardsItems,
            )

            VerticalDivider()

            // `gridColumnCount` is a key so the items are rebuilt whenever a resize changes the
            // number of columns.
            val sideDevicesGridItems = remember(linkCards, deviceState, navigator, socketDevices, fileShareState, scope, gridColumnCount) {
                linkDevicesGrid(gridColumnCount, socketDevices, linkCards, deviceState, navigator, fileShareState, scope, snackbarHostState, curDeviceDelegate, fileShareTypeDelegate, isHideFileDelegate, showBottomSheetDelegate)
            }

            // The weight lets this grid take all the width left beside the list and the divider.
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
        showBottomSheetDelegate.value = false
        curLinkDeviceDelegate.value = null
        curDeviceDelegate.value = null
        fileShareTypeDelegate.value = FileShareType.NONE
        showFileSelectorDelegate.value = false
        isAllowUploadDelegate.value = false
        // The selection is cleared together with the flags, so reopening the selector starts
        // empty.
        fileSelectorSelection.clear()
        // Nothing happens here when no snackbar is currently shown.
        sheetSnackbarHostState.currentSnackbarData?.dismiss()
    }
}
