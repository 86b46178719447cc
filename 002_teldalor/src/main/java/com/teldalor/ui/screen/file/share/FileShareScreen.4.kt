package com.teldalor.ui.screen.file.share

import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.device.Device
import com.teldalor.service.data.SocketDevice
import com.teldalor.service.http.server.HttpShareFileServer
import com.teldalor.share.SystemShareItem
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.FileShareType
import com.teldalor.ui.state.file.ShareListDropRegistry
import com.teldalor.utils.SettingsUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import strings.AppStrings

object FileShareScreen : AppScreenRoute {

    /**
     * 根据列表选中文件数量来反选文件选取按钮
     */
    private fun refreshSelectionState(
        fileShareState: FileShareState,
        selectFileType: MutableState<Int>,
    ) {
        // 0 only when every file in the list is checked; an empty list always gives -1, so the
        // state cannot read as "all selected" with nothing listed.
        selectFileType.value = if (fileShareState.files.isEmpty()) {
            -1
        } else if (fileShareState.checkedFiles.size == fileShareState.files.size && fileShareState.files.isNotEmpty()) {
            0
        } else {
            -1
        }
    }

    fun toggleFileSelection(
        checkedFiles: SnapshotStateList<FileSimpleInfo>,
        fileShareState: FileShareState,
        selectFileType: MutableState<Int>,
        file: FileSimpleInfo,
    ) {
        // remove returns false when the file was not checked, so one call toggles the file either
        // way.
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
        // Duplicates and files no longer in the list are dropped first, so the count in the prompt
        // matches what will actually be removed.
        val needRemoveFiles = filesToRemove
            .distinct()
            .filter { files.contains(it) }
        // Nothing left to remove means no prompt is shown.
        if (needRemoveFiles.isEmpty()) {
            return
        }

        scope.launch {
            val result = sheetSnackbarHostState.showLatestSnackbar(
                message = AppStrings.ui_delete_selected_arg0_items.format(
                    needRemoveFiles.size.toString()
                ),
                actionLabel = AppStrings.ui_remove,
                duration = SnackbarDuration.Short,
                withDismissAction = true
            )

            if (result == SnackbarResult.ActionPerformed) {
                // The list is changed only when the user presses the remove action; dismissing the
                // prompt or letting it time out keeps every file.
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
        // The previous device and share type are reset so a new selection never starts from an old
        // target.
        curLinkDevice.value = null
        curDevice.value = null
        fileShareType.value = FileShareType.NONE

        fileSelectorSelection.clear()
        showFileSelector.value = true
    }

    private fun resolveSystemShareItems(checkedFiles: SnapshotStateList<FileSimpleInfo>): List<SystemShareItem> {
        if (checkedFiles.isEmpty()) {
            return emptyList()
        }

        // Files with a blank path are skipped, so the result can be shorter than the checked list.
        return checkedFiles
            .filter { it.path.isNotBlank() }
            .map {
                SystemShareItem(it.path, it.name, it.mineType, it.isDirectory)
            }
    }

    /**
     * 停止服务并关闭文件分享界面
     */
    private fun stopServiceAndExit(
        scope: CoroutineScope,
        fileShareState: FileShareState,
        navigator: AppNavigator,
        snackbarHostState: SnackbarHostState,
        httpShareFileServer: HttpShareFileServer
    ) {
        scope.launch {
            // 停止服务期间显示的提示
            val closingSnackbar = launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_stopping_service)
            }
            try {
                // 先让提示显示出来
                yield()
                // Stopping the server runs off the UI thread.
                withContext(Dispatchers.Default) {
                    httpShareFileServer.stop()
                }
                // Link share authorizations are cleared only after the server has stopped, and the
                // screen is left only after both steps finish.
                fileShareState.clearLinkShareRuntimeAuthorizations()
                navigator.pop()
            } finally {
                // Runs even if stopping throws, so the prompt never stays on screen; cancelAndJoin
                // waits until the prompt coroutine has ended.
                snackbarHostState.currentSnackbarData?.dismiss()
                closingSnackbar.cancelAndJoin()
            }
        }
    }

    /**
     * 拖拽进入列表中的文件
     */
    private fun onFilesDropped(fileShareState: FileShareState, droppedFiles: List<FileSimpleInfo>) {
        fileShareState.updateIncomingFiles(droppedFiles)
    }

    private fun shareListDropEffect(
        shareListDropReceiver: (List<FileSimpleInfo>) -> Unit,
        fileShareState: FileShareState,
        effect: DisposableEffectScope
    ): DisposableEffectResult {
        ShareListDropRegistry.register(shareListDropReceiver)
        // Unregistering uses the same receiver instance that was registered.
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
                    // With the server stopped, the screen closes at once; with auto stop enabled,
                    // the server stops without asking.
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
                        scope.launch {
                            snackbarHostState
                                .showLatestSnackbar(AppStrings.ui_exit_easy_share)
                                .let {
                                    // Only the snackbar action stops the server; dismissing it
                                    // keeps the server running and the screen open.
                                    if (it == SnackbarResult.ActionPerformed) {
                                        stopServiceAndExit(
                                            scope = scope,
                                            fileShareState = fileShareState,
                                            navigator = navigator,
                                            snackbarHostState = snackbarHostState,
                                            httpShareFileServer = httpShareFileServer
                                        )
                                    }
                                }
                        }
                    }
                }
            },
            content = {
                BackIcon()
            }
        )
    }
}
