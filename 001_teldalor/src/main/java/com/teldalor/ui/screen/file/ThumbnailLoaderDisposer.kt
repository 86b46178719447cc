/*
 * Works as DisposableEffect cleanup that closes the thumbnail loader when the effect is disposed.
 */
package com.teldalor.ui.screen.file

import androidx.compose.runtime.DisposableEffectResult
import com.teldalor.ui.thumbnail.DefaultFileThumbnailLoader

private class ThumbnailLoaderDisposer(
    private val loader: DefaultFileThumbnailLoader,
) : DisposableEffectResult {
    override fun dispose() {
        loader.close()
    }
}
