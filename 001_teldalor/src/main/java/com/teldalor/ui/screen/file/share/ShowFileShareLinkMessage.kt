/*
 * Suspend wrapper that passes only the message to showLatestSnackbar, so every other snackbar
 * option keeps that helper's defaults.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.material3.SnackbarHostState

import com.teldalor.ui.components.showLatestSnackbar

// 显示文件共享链接消息的辅助函数，使用 SnackbarHostState 以最新的状态显示消息
internal suspend fun showFileShareLinkMessage(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showLatestSnackbar(message)
}
