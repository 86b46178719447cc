/*
 * Closes the thumbnail loader when the owning effect is disposed.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.DisposableEffectResult
import com.teldalor.ui.thumbnail.DefaultFileThumbnailLoader

class ThumbnailLoaderDisposable(
    private val loader: DefaultFileThumbnailLoader,
) : DisposableEffectResult {
    override fun dispose() {
        loader.close()
    }
}
