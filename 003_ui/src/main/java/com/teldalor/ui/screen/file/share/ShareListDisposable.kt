/*
 * Runs cleanup when the owning disposable effect leaves composition. It first unregisters the drop
 * receiver from ShareListDropRegistry. It then has ShareListDropResourceRegistry keep only the
 * resources whose paths are still in fileShareState.files.
 */
package com.teldalor.ui.screen.file.share

import androidx.compose.runtime.DisposableEffectResult
import com.teldalor.ui.state.file.FileShareState
import com.teldalor.ui.state.file.ShareListDropRegistry
import com.teldalor.ui.state.file.ShareListDropResourceRegistry

private class ShareListDisposable(
    private val shareListDropReceiver: (ShareListDragging) -> Unit,
    private val fileShareState: FileShareState,
) : DisposableEffectResult {
    override fun dispose() {
        ShareListDropRegistry.unregister(shareListDropReceiver)
        ShareListDropResourceRegistry.retainReferencedPaths(fileShareState.files.map { it.path })
    }
}
