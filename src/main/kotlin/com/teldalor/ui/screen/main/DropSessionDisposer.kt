/*
 * On disposal, ends the current file drop session in the shared registry, then disposes the drop
 * copy coordinator held by the given FileState.
 */
package com.teldalor.ui.screen.main

import androidx.compose.runtime.DisposableEffectResult
import com.teldalor.ui.state.file.FileDropSessionRegistry
import com.teldalor.ui.state.file.FileState

class DropSessionDisposer(
    private val fileState: FileState,
) : DisposableEffectResult {
    override fun dispose() {
        FileDropSessionRegistry.end()
        fileState.dropCopyCoordinator.dispose()
    }
}
