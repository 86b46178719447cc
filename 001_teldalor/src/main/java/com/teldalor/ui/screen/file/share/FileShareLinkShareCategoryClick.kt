/*
 * Click handler that removes a link-share device from the list shown by the currently selected
 * category tab. The category read from categoryState picks which removal runs.
 */
package com.teldalor.ui.screen.file.share

import com.teldalor.data.main.device.Device
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareState
import kotlinx.coroutines.CoroutineScope

private class FileShareLinkShareCategoryClick(
    private val fileShareState: FileShareState,
    private val device: Device,
    private val categoryState: androidx.compose.runtime.MutableState<FileShareLikeCategory>,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        val category = getFileShareCategory(categoryState)
        when (category) {
            FileShareLikeCategory.WAITING -> {
                fileShareState.rejectLinkShareDevice(device.id)
            }
            FileShareLikeCategory.RUNNING -> {
                val removed = fileShareState.rejectAuthorizedLinkShareDevice(device)
                // The device's access log is cleared only when the state reports that the
                // authorized device was actually removed.
                if (removed) {
                    clearDeviceAccessLog(fileShareState, scope, device)
                }
            }
            FileShareLikeCategory.REJECTED -> {
                // In the rejected tab the click drops the device from the rejected list rather
                // than rejecting it again.
                fileShareState.removeRejectedLinkShareDevice(device.id)
            }
        }
    }
}
