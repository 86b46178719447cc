package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.teldalor.data.main.device.Device
import com.teldalor.service.http.server.HttpShareFileServer
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareType
import com.seiko.imageloader.model.ImageRequest
import kotlinx.coroutines.CoroutineScope
import strings.AppStrings

object FileShareScreen : AppScreenRoute {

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
        // Both headers are single items ahead of the device rows, with spans derived from
        // columnCount.
        item(
            span = { linkShareSpan1(columnCount, this) }
        ) {
            linkShareHeader2(
                isExpandLinkShare = isExpandLinkShare,
                fileShareState = fileShareState,
                httpShareFileServer = httpShareFileServer,
                scope = scope,
                localIpAddresses = localIpAddresses,
                openQrCodeDialog = openQrCodeDialog,
                snackbarHostState = snackbarHostState,
                lazyGridItemScope = this
            )
        }
        
        item(
            span = { linkShareSpan3(columnCount, this) }
        ) {
            linkShareHeader4(
                category = category,
                fileShareState = fileShareState,
                lazyGridItemScope = this
            )
        }
        
        // 设备状态列表
        items(
            deviceStatusList,
            key = { device -> device.id }
        ) { device ->
            val authorizedAccess = fileShareState.getAuthorizedLinkShareDevice(device.id)
            // Devices are matched by id, not by object equality, so a fresh Device instance with
            // the same id still counts as pending. The grid keys rows by the same id, so ids must
            // be unique in deviceStatusList.
            val isUploadPending = fileShareState.pendingLinkShareUploadDevices.any { it.id == device.id }
            val isUploadRejected = fileShareState.rejectedLinkShareUploadDevices.any { it.id == device.id }
            // Upload status is only shown while the category is RUNNING; in any other category the
            // row gets null.
            val uploadStatus = if (category.value == FileShareLikeCategory.RUNNING) when {
                // Order sets precedence: an authorized device with upload allowed wins over a
                // pending request, and a pending request wins over an earlier rejection.
                authorizedAccess?.allowUpload == true -> AppStrings.ui_allow_upload
                isUploadPending -> AppStrings.ui_request_upload
                isUploadRejected -> AppStrings.ui_upload_rejected
                else -> AppStrings.ui_upload_not_allowed
            } else {
                null
            }
            
            LinkShareDeviceStatusListItem(
                category = category.value,
                deviceName = device.name,
                uploadStatus = uploadStatus,
                onOpenDeviceLog = remember(device) {
                    // Remembered per device so the row gets the same callback across
                    // recompositions until its device changes.
                    deviceLogAction(device, showDeviceLogDialog, selectedDeviceForLog)
                },
                onAuthorize = remember(fileShareState, device) {
                    authorizeAction(fileShareState, device)
                },
                onUpload = remember(fileShareState, device, scope) {
                    // Re-created only when fileShareState, device or scope changes; category is
                    // passed as its state holder, not as a key.
                    uploadAction(fileShareState, device, category, scope)
                },
                onAccess = remember(device, fileShareState) {
                    accessAction(
                        fileShareState,
                        device,
                        category,
                        curLinkDevice,
                        fileShareType,
                        isHideFile,
                        isAllowUpload,
                        showBottomSheet
                    )
                },
            )
        }
    }

}
