/*
 * Runs one action for a link-share device, chosen by the category currently shown: reject a
 * waiting request, revoke an authorized device, or remove a rejected entry.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.MutableState

import com.teldalor.data.main.device.Device
import com.teldalor.ui.state.file.FileShareLikeCategory
import com.teldalor.ui.state.file.FileShareState

import kotlinx.coroutines.CoroutineScope

internal class LinkShareCategoryAction(
    private val fileShareState: FileShareState,
    private val device: Device,
    private val categoryState: MutableState<FileShareLikeCategory>,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        // The category is read when the action runs, not when it is built, so one instance follows
        // later category changes.
        when (categoryState.value) {
            FileShareLikeCategory.WAITING -> {
                fileShareState.rejectLinkShareDevice(device.id)
            }

            FileShareLikeCategory.RUNNING -> {
                // Only clear the access log when an authorized device was actually removed
                if (fileShareState.rejectAuthorizedLinkShareDevice(device)) {
                    FileShareScreen.clearDeviceAccessLog(fileShareState, scope, device)
                }
            }

            FileShareLikeCategory.REJECTED -> {
                // Rejected entries are removed by id alone, and no access-log cleanup happens in
                // this branch.
                fileShareState.removeRejectedLinkShareDevice(device.id)
            }
        }
    }
}
