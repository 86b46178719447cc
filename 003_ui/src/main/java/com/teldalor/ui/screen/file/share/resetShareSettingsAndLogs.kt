/*
 * Restores the hide-file flag and the upload permission from the saved easyFileShare settings. It
 * then clears the device request logs, both stored and on screen.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState

import com.teldalor.ui.state.file.FileShareState
import com.teldalor.utils.DeviceRequestLogUtils
import com.teldalor.utils.SettingsUtils

internal suspend fun resetShareSettingsAndLogs(
    fileShareState: FileShareState,
    isHideFile: MutableState<Boolean>,
) {
    isHideFile.value = SettingsUtils.easyFileShare.hideFile
    fileShareState.updateAllowUpload(SettingsUtils.easyFileShare.allowUpload)
    DeviceRequestLogUtils.clearAllLogs()
    fileShareState.deviceRequestLog.clear()
}
