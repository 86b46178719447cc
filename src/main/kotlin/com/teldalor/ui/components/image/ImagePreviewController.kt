/*
 * Tracks which image preview, if any, is open: show replaces any current request and dismiss
 * clears it.
 */
package com.teldalor.ui.components.image

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ImagePreviewController {
    /**
     * Held as Compose state, so readers recompose when it changes.
     */
    var request: ImagePreviewRequest? by mutableStateOf(null)
        private set

    fun show(
        url: String,
        title: String,
    ) {
        request = ImagePreviewRequest(url = url, title = title)
    }

    fun dismiss() {
        request = null
    }
}
