/*
 * Renders sample editor dialogs with fixed text and empty callbacks so their layouts can be
 * inspected without app state. Each action, dismiss and confirm handler is an empty lambda, so
 * tapping does nothing. The two functions with a @Preview annotation wrap their dialog in
 * MaterialTheme and set a screen size. The other two call EditorDialog directly and use whatever
 * theme surrounds the call.
 */
package com.teldalor.ui.components.dialog

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import strings.AppStrings

@Composable
fun EditorDialogPreview() {
    // Sections go in the trailing content lambda, and the single close button is passed through
    // actions.
    EditorDialog(
        title = AppStrings.ui_file_information,
        onDismissRequest = {},
        actions = {
            EditorDialogAction(
                AppStrings.ui_close,
                onClick = {}
            )
        }
    ) {
        EditorDialogSection(title = AppStrings.ui_file) {
            // The path row sets mono to true, while the size row below keeps the default.
            EditorDialogPropertyRow(
                label = AppStrings.ui_path,
                value = "/Documents/example.txt",
                mono = true
            )
            EditorDialogPropertyRow(
                label = AppStrings.ui_size,
                value = AppStrings.ui_24_6_kb_25_219_bytes
            )
        }
        EditorDialogSection(title = AppStrings.ui_current_location) {
            // Location values are passed as ready-made strings, such as "4,096" with its
            // separator, so the row shows them exactly as given.
            EditorDialogPropertyRow(
                label = AppStrings.ui_byte_offset,
                value = "4,096"
            )
            EditorDialogPropertyRow(
                label = AppStrings.ui_line_number,
                value = "128"
            )
        }
    }
}

@Composable
fun ClearRecentSearchesDialogPreview() {
    // Turns off both scrolling and destructive styling; the body is a single line of text.
    EditorDialog(
        title = AppStrings.ui_clear_recent_searches,
        onDismissRequest = {},
        scrollable = false,
        destructive = false,
        actions = {
            EditorDialogAction(
                AppStrings.ui_cancel,
                onClick = {}
            )
            EditorDialogAction(
                AppStrings.ui_clear_all,
                onClick = {}
            )
        }
    ) {
        Text(AppStrings.ui_it_cannot_restored_after_clearing_but_it_will_not)
    }
}

/**
 * The 360 by 640 dp frame sizes the full-size dialog like a phone screen.
 */
@Preview(name = "File information - phone", widthDp = 360, heightDp = 640)
@Composable
private fun EditorFullSizeDialogPreview() {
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

@Preview(name = "Danger confirmation - narrow", widthDp = 360, heightDp = 480)
@Composable
private fun EditorConfirmationDialogPreview() {
    MaterialTheme {
        // Sets destructiveConfirm to true, so the 360 by 480 dp frame shows the confirmation in
        // its destructive form.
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
