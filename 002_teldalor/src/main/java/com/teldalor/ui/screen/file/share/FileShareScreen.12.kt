package com.teldalor.ui.screen.file.share

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import coil3.request.ImageRequest

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.device.Device
import com.teldalor.data.main.device.SocketDevice
import com.teldalor.service.http.server.HttpShareFileServer
import com.teldalor.ui.components.dialog.FileShareDeviceLogDialog
import com.teldalor.ui.components.dialog.FileShareMergeDialog
import com.teldalor.ui.components.dialog.FileShareQrCodeDialog
import com.teldalor.ui.components.dialog.FileShareSelectFilesDialog
import com.teldalor.ui.components.model.FileSelectionUiState
import com.teldalor.ui.components.model.StringListUiState
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareType
import com.teldalor.ui.state.file.FileState
import com.teldalor.ui.state.main.DeviceState
import com.teldalor.utils.PathUtils
import kotlinx.coroutines.CoroutineScope

/**
 * Screen for sharing files with linked devices, by link or through the system, with the sheet and
 * dialogs that go with it.
 */
class FileShareScreen : AppScreenRoute {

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
        category: MutableState<String>,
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
        selectFileType: MutableState<Boolean>,
        sheetSnackbarHostState: SnackbarHostState,
        showFileSelector: MutableState<Boolean>,
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        fileState: FileState,
        showFileMergeDialog: MutableState<Boolean>,
        pendingIncomingFiles: MutableState<List<FileSimpleInfo>?>,
        paddingValues: PaddingValues,
    ) {

        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // 分享主界面
            ShareMainContent(
                fileShareState = fileShareState,
                httpShareFileServer = httpShareFileServer,
                localIpAddresses = localIpAddresses,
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
                curDevice = curDevice
            )
        }

        // 是否就绪可分享的文件
        val isFileShareReady = curLinkDevice.value != null
                || curDevice.value != null
                || fileShareType.value == FileShareType.SYSTEM

        // The sheet and its existence check are only composed while this flag is true, so closing
        // the sheet also cancels a running check.
        if (showBottomSheet.value) {
            // 检查文件是否存在
            LaunchedEffect(
                showBottomSheet.value, curLinkDevice.value, curDevice.value, fileShareType.value
            ) {
                // Only a full check lets the share go on: if any listed file no longer exists, the
                // whole share is cancelled, not just the missing entries.
                val isAllExist = fileShareState.fileSimpleInfosExist(files)
                if (!isAllExist) {
                    // 取消分享
                    fileShareState.cancelFileShare(
                        showBottomSheet,
                        curLinkDevice,
                        fileShareType,
                        curDevice,
                        isHideFile,
                        isAllowUpload
                    )
                    // Returning here keeps a cancelled share from resetting the file selection
                    // type below.
                    return@LaunchedEffect
                }

                // 分享模式准备就绪
                if (isFileShareReady) {
                    // 重置文件选择的类型
                    selectFileType.value = true
                }
            }

            // Dismissing clears the targets, upload permission and selector choice so that the
            // next share starts from nothing.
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
                Scaffold(
                    snackbarHost = {
                        SnackbarHost(hostState = sheetSnackbarHostState)
                    },
                    modifier = Modifier.fillMaxSize(),
                    bottomBar = {
                        // 底部操作栏
                        ControlBar(
                            files = files,
                            checkedFiles = checkedFiles,
                            fileShareState = fileShareState,
                            fileState = fileState,
                            scope = scope,
                            isFileShareReady = isFileShareReady,
                            deviceState = deviceState,
                            snackbarHostState = sheetSnackbarHostState,
                            selectFileType = selectFileType,
                            fileShareType = fileShareType,
                            curLinkDevice = curLinkDevice,
                            isHideFile = isHideFile,
                            isAllowUpload = isAllowUpload,
                            curDevice = curDevice,
                            showBottomSheet = showBottomSheet
                        )
                    }
                ) { paddingValues ->
                    Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                        // 已分享的文件列表
                        ShareFilesList(
                            fileShareState = fileShareState,
                            files = files,
                            checkedFiles = checkedFiles,
                            modifier = Modifier.fillMaxWidth().weight(1f)
                        )
                    }
                }
            }
        }

        // The selector's result is applied through applyFileSelectorSelection before the dialog
        // closes, so the new selection is in place once it is gone.
        if (showFileSelector.value) {

            FileShareSelectFilesDialog(
                fileSelectorRootPath = PathUtils.getHomePath(),
                selection = FileSelectionUiState(fileSelectorSelection.toList()),
                onDismiss = {
                    showFileSelector.value = false
                },
                onConfirm = { selection ->
                fileShareState.applyFileSelectorSelection(
                    selection = selection,
                    fileSelectorSelection = fileSelectorSelection,
                    selectFileType = selectFileType,
                )
                showFileSelector.value = false
            })
        }

        // Counts are worked out on each composition from the current list, so they follow changes
        // to files while the dialog is open.
        if (showFileMergeDialog.value) {
            val existingCount = files.size
            val existingSet = files.toSet()
            // A null pending list counts as empty, so the dialog then shows zero incoming files
            // instead of failing.
            val incoming = pendingIncomingFiles.value.orEmpty()
            // Only incoming files not already in the list are counted, by equality. Example: 3
            // existing files and 4 incoming, 2 of them already present, give existingCount 3 and
            // incomingCount 2.
            val incomingCount = incoming.count { it !in existingSet }

            FileShareMergeDialog(
                existingCount = existingCount,
                incomingCount = incomingCount,
                onDismiss = {
                    fileShareState.cancelPendingIncomingMerge(pendingIncomingFiles, showFileMergeDialog)

                },
                onMerge = {
                    // 合并并去重
                    fileShareState.confirmPendingIncomingMerge(
                        pendingIncomingFiles,
                        showFileMergeDialog
                    )
                },
                onOverwrite = {
                    // 清空后覆盖
                    fileShareState.confirmPendingIncomingOverwrite(
                        pendingIncomingFiles,
                        showFileMergeDialog
                    )
                },
            )
        }

        // The QR dialog is shown whenever a code is set. Clearing the value is the only way it
        // closes.
        openQrCodeDialog.value?.let { qrCode ->
            FileShareQrCodeDialog(
                qrCode,
                onDismiss = { openQrCodeDialog.value = null },
            )
        }

        // Both the flag and a selected device are needed. Without a device nothing is shown, even
        // with the flag on.
        if (showDeviceLogDialog.value) {
            selectedDeviceForLog.value?.let { logDevice ->
                val deviceLog = fileShareState.deviceRequestLog[logDevice.id]
                // The paths are read again only when the selected device changes. Entries logged
                // while the dialog stays open for the same device are not shown.
                val paths by produceState(initialValue = emptyList<String>(), logDevice) {
                    // A device with no request log shows an empty list.
                    value = deviceLog?.getAllFilePath() ?: emptyList()
                }

                FileShareDeviceLogDialog(
                    device = logDevice,
                    state = StringListUiState(paths),
                    onDismiss = { showDeviceLogDialog.value = false },
                )
            }
        }
    }
}
