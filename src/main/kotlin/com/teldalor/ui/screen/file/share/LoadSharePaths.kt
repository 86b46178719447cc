/*
 * Publishes every path from the device request log as the produced state, or an empty list when no
 * log is given.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.ProduceStateScope
import com.teldalor.utils.DeviceRequestLogUtils

internal suspend fun loadSharePaths(
    deviceLog: DeviceRequestLogUtils?,
    scope: ProduceStateScope<List<String>>,
) {
    scope.value = deviceLog?.getAllPaths() ?: emptyList()
}
