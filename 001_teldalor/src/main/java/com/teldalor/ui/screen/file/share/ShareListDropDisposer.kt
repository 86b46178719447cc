/*
 * Dispose step of a DisposableEffect. It first unregisters the share-list drop receiver, then
 * calls retainReferencedPaths with the paths of the share state's files.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.DisposableEffectResult

import com.teldalor.data.file.FileSimpleInfo
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.ShareListDropRegistry
import com.teldalor.ui.state.file.ShareListDropResourceRegistry

class ShareListDropDisposer(
    private val shareListDropReceiver: (List<FileSimpleInfo>) -> Unit,
    private val fileShareState: FileShareState,
) : DisposableEffectResult {
    override fun dispose() {
        ShareListDropRegistry.unregister(shareListDropReceiver)
        // The file paths are read when dispose runs, so only the files in the share state at that
        // moment are passed.
        ShareListDropResourceRegistry.retainReferencedPaths(fileShareState.files.map { it.path })
    }
}
