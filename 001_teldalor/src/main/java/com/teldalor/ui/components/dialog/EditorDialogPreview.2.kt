package com.teldalor.ui.components.dialog

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/**
 * Phone-sized preview of a full-size dialog showing one section of info cards.
 */
@Preview(name = "File information - phone", widthDp = 360, heightDp = 640)
@Composable
private fun EditorDialogPreview() {
    MaterialTheme {
        EditorFullSizeDialog(
            onDismiss = {},
            title = { Text(text = "文件信息") }
        ) {
            EditorDialogSection(
                title = "基本信息",
                description = "优先查看路径和类型。"
            ) {
                DialogInfoCard(label = "名称", value = "sample.txt")
                DialogInfoCard(label = "类型", value = "文件")
                DialogInfoCard(label = "路径", value = "/storage/emulated/0/sample.txt")
            }
        }
    }
}

/**
 * Narrow preview of a confirmation dialog with the destructive confirm style switched on.
 */
@Preview(name = "Danger confirmation - narrow", widthDp = 360, heightDp = 480)
@Composable
private fun EditorConfirmationDialogPreview() {
    MaterialTheme {
        EditorConfirmationDialog(
            onDismiss = {},
            title = "删除文件",
            content = "确认删除“sample.txt”？",
            confirmText = "删除",
            dismissText = "取消",
            onConfirm = {},
            destructiveConfirm = true
        )
    }
}
