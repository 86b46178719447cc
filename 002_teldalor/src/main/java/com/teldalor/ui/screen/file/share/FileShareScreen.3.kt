package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.device.Device
import com.teldalor.service.data.SocketDevice
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareType
import com.teldalor.ui.state.main.DeviceState
import com.seiko.imageloader.model.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FileShareScreen : AppScreenRoute {
    companion object {
        /**
         * Adds a header item followed by one row per socket device. Send status and message are
         * looked up by device id, so a device with no entry shows null for both.
         */
        private fun LazyGridScope.fileShareOtherDeviceItems(
            socketDevices: List<SocketDevice>,
            deviceStatusList: List<Device>,
            deviceState: DeviceState,
            navigator: AppNavigator,
            fileShareState: FileShareState,
            scope: CoroutineScope,
            snackbarHostState: SnackbarHostState,
            curDevice: MutableState<SocketDevice?>,
            fileShareType: MutableState<FileShareType?>,
            isHideFile: MutableState<Boolean>,
            showBottomSheet: MutableState<Boolean>,
            columnCount: Int,
            showSectionDivider: Boolean,
        ) {
            // The header comes first and its span comes from fileShareOtherDeviceItemSpan with the
            // column count, so it can cover the full row above the device cells.
            item(
                span = { fileShareOtherDeviceItemSpan(columnCount, this) },
                content = {
                    fileShareOtherDeviceItemContent(
                        showSectionDivider,
                        deviceStatusList,
                        deviceState,
                        navigator,
                        this
                    )
                }
            )

            // Each row is keyed per device, so remembered row state follows the device when the
            // list reorders. Compose lazy layouts reject duplicate keys, so two devices must never
            // produce the same key.
            items(
                count = socketDevices.size,
                key = { index -> fileShareOtherDeviceKey(socketDevices[index]) },
                contentType = { index -> fileShareOtherDeviceContentType(socketDevices[index]) },
            ) { index ->
                val device = socketDevices[index]
                // Both lookups are null until something has been stored for this device id.
                val status = fileShareState.sendFile[device.id]
                val message = fileShareState.sendFileMessage[device.id]
                // This is rebuilt only when deviceState or device changes; otherwise the same
                // instance is reused across recompositions.
                val deviceSelect = remember(deviceState, device) {
                    DeviceSelectAction(deviceState, device)
                }
                // Only these four values rebuild the action. The snackbar host and the
                // MutableState holders are captured when it is built and are not keys.
                val deviceAction = remember(fileShareState, device, scope, deviceState) {
                    DeviceShareAction(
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
         * These helpers only read or assign .value. A read inside composition subscribes the
         * caller to later changes of that state.
         */
        private fun readPaths(paths: State<List<String?>?>): List<String?>? {
            return paths.value
        }

        private fun readLocalIpAddresses(localIpAddresses: State<List<String?>?>): List<String?>? {
            return localIpAddresses.value
        }

        private fun readPendingIncomingFiles(pendingIncomingFiles: MutableState<List<FileSimpleInfo?>?>): List<FileSimpleInfo?>? {
            return pendingIncomingFiles.value
        }

        private fun writePendingIncomingFiles(
            pendingIncomingFiles: MutableState<List<FileSimpleInfo?>?>,
            list: List<FileSimpleInfo?>?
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
        private fun clearDeviceAccessLog(fileShareState: FileShareState, scope: CoroutineScope, device: Device) {
            // The log is detached from the state first, so the UI stops seeing it at once. The
            // clear then runs on Dispatchers.Default, off the caller's thread. If no log is stored
            // for the device, nothing is launched.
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

        private fun readPreviousShareFiles(previousShareFiles: MutableState<List<FileSimpleInfo?>?>): List<FileSimpleInfo?>? {
            return previousShareFiles.value
        }

        private fun writePreviousShareFiles(
            previousShareFiles: MutableState<List<FileSimpleInfo?>?>,
            list: List<FileSimpleInfo?>?
        ) {
            previousShareFiles.value = list
        }

        private fun synchronizeCurrentShareFiles(
            fileShareState: FileShareState,
            autoUpdateLinkShareFiles: State<Boolean>,
            autoUpdateDeviceShareFiles: State<Boolean>,
        ) {
            // One copy feeds both syncs, so link sharing and device sharing receive the same file
            // list even if files changes in between.
            val fileSnapshot = fileShareState.files.toList()
            // The two flags are independent. Both syncs, one of them or neither may run.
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

        /**
         * The value is non-null, so this helper can set a category but never reset it to null.
         */
        private fun writeCategory(
            category: MutableState<FileShareLikeCategory?>,
            value: FileShareLikeCategory
        ) {
            category.value = value
        }

        private fun readOpenQrCodeDialog(openQrCodeDialog: MutableState<Pair<String?, ImageRequest?>?>): Pair<String?, ImageRequest?>? {
            return openQrCodeDialog.value
        }

        /**
         * Only a non-null pair can be written here, although either element inside it may be null.
         */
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
    }
}
