/*
 * Restores the hide-file flag and the upload permission from the saved easyFileShare settings.
 * Then it clears both the stored device request logs and the in-memory log list held by the state.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState

import com.teldalor.ui.state.file.FileShareState
import com.teldalor.utils.DeviceRequestLogUtils
import com.teldalor.utils.SettingsUtils

// 重置文件共享设置，包括隐藏状态和上传开关状态，并清除相关的设备请求日志
internal suspend fun resetFileShareSettings(
    fileShareState: FileShareState,
    isHideFile: MutableState<Boolean>
) {
    // 重置隐藏状态和上传开关状态
    isHideFile.value = SettingsUtils.easyFileShare.hideFile
    fileShareState.updateAllowUpload(SettingsUtils.easyFileShare.allowUpload)

    // 清除设备请求日志
    DeviceRequestLogUtils.clearAllLogs()
    fileShareState.deviceRequestLog.clear()
}
