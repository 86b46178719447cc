/*
 * Share action that sets this single item as the incoming file list for the share screen, then
 * navigates to that screen.
 */
package com.teldalor.ui.screen.file

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.navigation.AppNavigator
import com.teldalor.ui.screen.file.share.FileShareScreen
import com.teldalor.ui.state.file.FileShareState

import kotlin.collections.listOf

internal class ShareFileAction(
    private val fileShareState: FileShareState,
    private val item: FileSimpleInfo,
    private val navigator: AppNavigator?,
) : () -> Unit {
    override fun invoke() {
        fileShareState.updateIncomingFiles(listOf(item))
        // With a null navigator the incoming files are still set, but no screen is pushed.
        navigator?.push(FileShareScreen)
    }
}
