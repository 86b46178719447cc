package com.teldalor.ui.screen.sync

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.teldalor.data.main.DiskBase
import com.teldalor.ui.components.showLatestSnackbar
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.navigation.AppScreenRoute
import com.teldalor.ui.state.main.SyncEndpointType
import com.teldalor.ui.state.main.SyncReverseTaskException
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import strings.AppStrings

// Path-selector openers, the save-task flow, and the title and navigation icon of the edit top bar.
class SyncEditScreen(
    private val taskId: String? = null,
    /** 为 true 时为「获取所有权」界面。 */
    private val takeOwnership: Boolean = false
) : AppScreenRoute {

    private fun contentOpenSourcePathSelector(
        coroutineScope: CoroutineScope,
        sourceSelectorDesk: DiskBase?,
        sourceType: MutableState<SyncEndpointType>,
        sourceRef: MutableState<String>,
        snackbarHostState: SnackbarHostState,
        sourcePath: MutableState<String>,
        selectedSourcePath: MutableState<String>,
        showSourcePathSelector: MutableState<Boolean>
    ) {
        // Local endpoints need no ref. Any other type must have a ref chosen before its paths can
        // be browsed.
        if (sourceType.value != SyncEndpointType.Local && sourceRef.value.isBlank()) {
            coroutineScope.launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_please_select_source_endpoint_first)
            }
            return
        }
        val desk = sourceSelectorDesk
        // Without a disk there is nothing to browse, so the selector stays closed.
        if (desk == null) {
            coroutineScope.launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_source_endpoint_unavailable_path_cannot_selected)
            }
            return
        }
        // A blank path opens the selector at the disk's root, its path separator (with "/", an
        // empty path starts at "/").
        val currentPath = sourcePath.value.ifBlank { desk.pathSeparator }
        // Set before the selector is shown, so it opens on this path.
        selectedSourcePath.value = (currentPath)
        showSourcePathSelector.value = (true)
    }

    /**
     * Same checks and path fallback as the source selector, applied to the target endpoint.
     */
    private fun contentOpenTargetPathSelector(
        coroutineScope: CoroutineScope,
        targetSelectorDesk: DiskBase?,
        targetType: MutableState<SyncEndpointType>,
        targetRef: MutableState<String>,
        snackbarHostState: SnackbarHostState,
        targetPath: MutableState<String>,
        selectedTargetPath: MutableState<String>,
        showTargetPathSelector: MutableState<Boolean>
    ) {
        if (targetType.value != SyncEndpointType.Local && targetRef.value.isBlank()) {
            coroutineScope.launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_please_select_target_endpoint_first)
            }
            return
        }
        val desk = targetSelectorDesk
        if (desk == null) {
            coroutineScope.launch {
                snackbarHostState.showLatestSnackbar(AppStrings.ui_target_endpoint_unavailable_path_cannot_selected)
            }
            return
        }
        val currentPath = targetPath.value.ifBlank { desk.pathSeparator }
        selectedTargetPath.value = (currentPath)
        showTargetPathSelector.value = (true)
    }

    /**
     * Saves the task and acts on the result. Success leaves the screen, reverse tasks stay here
     * for the user to handle, and any other failure shows its message or a generic one.
     */
    private suspend fun contentSaveTask(
        syncState: SyncState,
        navigator: AppNavigator,
        snackbarHostState: SnackbarHostState,
        pendingReverseTask: MutableState<SyncTask?>,
        reverseTasks: MutableState<List<SyncTask>>,
        task: SyncTask,
        confirmReverseTasks: Boolean = false
    ) {
// 调用 SyncState 的 createOrUpdateTask 方法保存同步任务
        val result = syncState.createOrUpdateTask(task, confirmReverseTasks, takeOwnership)
// 根据保存结果反馈用户，并决定导航行为
        when {
            result.isSuccess -> navigator.pop()
            // Stores the task and the reverse tasks carried by the exception and stays on the
            // screen, so a later call can pass confirmReverseTasks = true for the same task.
            result.exceptionOrNull() is SyncReverseTaskException -> {
                pendingReverseTask.value = task
                reverseTasks.value =
                    (result.exceptionOrNull() as SyncReverseTaskException).tasks
            }

            else -> snackbarHostState.showLatestSnackbar(
                result.exceptionOrNull()?.message ?: AppStrings.ui_save_failed
            )
        }
    }

    @Composable
    private fun contentLambda183Title(editingTask: SyncTask?) {
        // The take-ownership title wins over the add or edit title.
        Text(
            if (takeOwnership) AppStrings.sync_take_ownership
            else if (editingTask == null) AppStrings.ui_add_sync
            else AppStrings.ui_edit_sync
        )
    }

    @Composable
    private fun contentLambda183Navigation(navigator: AppNavigator) {
        IconButton(
            onClick = { navigator.pop() },
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
        )
    }
}
