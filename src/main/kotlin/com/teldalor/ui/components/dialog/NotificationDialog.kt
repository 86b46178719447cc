/*
 * Defines two dialogs for device sharing: one picks a folder to save into, the other picks a
 * device role. Both report their outcome only through callbacks. The save-path dialog wraps a
 * full-size file selector that lists only folders. It keeps two pieces of remembered state: the
 * chosen folder and the path being browsed. It confirms with the folder if one is chosen,
 * otherwise with the browsed path. The role dialog keeps no state of its own, so its radio buttons
 * reflect whatever selectedRoleId the caller passes back after onRoleSelect.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldalor.data.file.FileFilterType
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.data.main.Local
import com.teldalor.ui.components.model.DeviceRoleOptionsUiState
import com.teldalor.utils.PathUtils

import strings.AppStrings

/**
 * 对外提供给其他模块/业务层使用的 Dialog 组件：设备分享保存路径选择。
 *
 * 说明：
 * - 仅允许选择文件夹作为保存路径。
 *
 * @param title 对话框标题。
 * @param openPath 文件选择对话框初始路径，默认使用 PathUtils.getHomePath()。
 * @param onConfirm 用户点击“确定”时回调，携带选中的文件夹路径，未选中时为当前浏览路径。
 * @param onCancel 用户点击“取消”时回调。
 * @param onDismissRequest 外部点击 Dialog 区域或系统返回时的回调，默认不做处理。
 */
@Composable
fun DeviceShareSavePathDialog(
    onConfirm: (String) -> Unit,
    onCancel: () -> Unit,
    onDismissRequest: () -> Unit = {},
    openPath: String = PathUtils.getHomePath(),
    title: String = AppStrings.ui_please_select_directory_save
) {
    // Holds at most one folder, because onSelectedChange keeps only the last entry of the
    // selector's list. Unlike currentPath, it has no remember key, so a selection survives a
    // change of openPath.
    var selectedFolder by remember { mutableStateOf<FileSimpleInfo?>(null) }
    // 当前浏览路径：默认使用 openPath，进入子目录后跟随更新
    var currentPath by remember(openPath) { androidx.compose.runtime.mutableStateOf(openPath) }

    // 使用全屏版目录选择
    com.teldalor.ui.components.dialog.FullSizeFileSelectorDialog(
        // 使用列表项选择：仅允许文件夹（FileFilterType.Folder）
        content = {
            com.teldalor.ui.components.file.FileSelectorEntryRegion(
                deskType = Local(),
                defaultPath = openPath,
                selected = com.teldalor.ui.components.model.FileSelectionUiState(
                    selectedFolder?.let { listOf(it) } ?: emptyList()
                ),
                onSelectedChange = { files -> selectedFolder = files.lastOrNull() },
                onPathChange = { currentPath = it },
                filter = com.teldalor.ui.components.model.FileFilterTypeListUiState(
                    listOf(FileFilterType.Folder)
                ),
                                selectMode = true
            )
        },
        title = {
            androidx.compose.material3.Text(text = title, style = MaterialTheme.typography.headlineSmall)
        },
        confirm = {
            androidx.compose.material3.TextButton(
                onClick = {
                    val path = selectedFolder?.path
                        ?: if (currentPath.isBlank()) return@TextButton else currentPath
                    onConfirm(path)
                },
                enabled = (selectedFolder != null || currentPath.isNotBlank())
            ) {
                // The button is enabled when a folder is selected or the browsed path is
                // non-blank. A click sends the selected folder's path when there is one. With no
                // selection it sends currentPath, and with a blank path it returns without calling
                // onConfirm.
                androidx.compose.material3.Text(AppStrings.ui_confirm)
            }
        },
        actions = {
            androidx.compose.material3.TextButton(onClick = onCancel) {
                // Cancel and dismiss only invoke callbacks and do not hide the dialog here. It
                // disappears only when the caller stops composing it, and the default
                // onDismissRequest does nothing.
                androidx.compose.material3.Text(AppStrings.ui_cancel)
            }
        },
        onDismiss = onDismissRequest
    )
}

/**
 * 对外提供给其他模块/业务层使用的 Dialog 组件：设备角色选择。
 * @param title 对话框标题。
 * @param prompt 对话框提示文本，例如请选择设备在本次分享任务中的角色。
 * @param roleOptions 设备可选择的角色列表，由业务层提供。
 * @param selectedRoleId 当前选中的设备角色 ID，若为空则不默认选中。
 * @param onRoleSelect 选择角色时的回调，携带角色 ID。
 * @param onConfirm 用户点击“确定”时的回调。
 * @param onCancel 用户点击“取消”时的回调。
 * @param onDismissRequest 外部点击 Dialog 区域或系统返回时的回调，默认不做处理。
 */
@Composable
fun DeviceRoleSelectionDialog(
   title:String=AppStrings.ui_select_device_role,
   prompt:String,
   roleOptions:DeviceRoleOptionsUiState,
   selectedRoleId:Long?,
   onRoleSelect:(Long)->Unit,
   onConfirm:()->Unit,
   onCancel:()->Unit,
   onDismissRequest:()->Unit={},
   emptyHint:String?=null,
   confirmText:String=AppStrings.ui_confirm,
   cancelText:String=AppStrings.ui_cancel
){
    // Confirm stays disabled while selectedRoleId is null. onConfirm carries no id, so the caller
    // must read the selection it already received through onRoleSelect.
    AlertDialog(
        onDismissRequest=onDismissRequest,
        confirmButton={
            TextButton(onClick=onConfirm, enabled=selectedRoleId!=null){
                Text(text=confirmText)
            }
        },
        dismissButton={
            TextButton(onClick=onCancel){
                Text(text=cancelText)
            }
        },
        title={
            Text(text=title)
        },
        text={
            Column(
                verticalArrangement=Arrangement.Top,
                horizontalAlignment=Alignment.Start
            ){
                Text(text=prompt)
                // Adds a fixed 16 dp gap between the prompt and the role list.
                Spacer(modifier=Modifier.height(16.dp))
                // Builds one row per role, in list order. Clicking the row or its radio button
                // calls onRoleSelect with the same id. The displayed selection changes only after
                // the caller supplies the new id.
                roleOptions.roles.forEach {
                    Row(
                        verticalAlignment=Alignment.CenterVertically,
                        horizontalArrangement=Arrangement.Start,
                        modifier=Modifier
                            .fillMaxWidth()
                            .clickable { onRoleSelect(it.id) }
                    ){
                        // A radio button is checked only when its id equals selectedRoleId. If
                        // several roles share that id, all of them show as checked.
                        RadioButton(
                            selected=(selectedRoleId!=null)&&(selectedRoleId==it.id),
                            onClick={onRoleSelect(it.id)}
                        )
                        Spacer(modifier=Modifier.width(8.dp))
                        Text(text=it.name)
                    }
                }
                // emptyHint appears only when there are no roles and the hint is neither null nor
                // blank. Otherwise an empty list leaves just the prompt and the gap.
                if(roleOptions.roles.isEmpty()){
                    if(!emptyHint.isNullOrBlank()){
                        Text(text=emptyHint)
                    }
                }
            }
        }
    )
}
