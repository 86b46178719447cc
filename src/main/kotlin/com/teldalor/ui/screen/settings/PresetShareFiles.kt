/*
 * Resolves each saved share path to file info with access allowed and publishes the list as the
 * producer's value, keeping the paths' order; the paths are read once for each call.
 */
package com.teldalor.ui.screen.settings

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.utils.FileAccessPermission
import com.teldalor.utils.FileUtils

suspend fun ProduceStateScope<List<FileSimpleInfo>>.presetShareFiles(
    easyFileShareSharePaths: State<List<String>>
) {
    // Paths that can no longer be resolved are skipped
    value = easyFileShareSharePaths.value
        .mapNotNull { path ->
            FileUtils.getFile(
                accessPermission = FileAccessPermission.Allowed,
                path = path
            ).getOrNull()
        }
}
