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

    }
}
